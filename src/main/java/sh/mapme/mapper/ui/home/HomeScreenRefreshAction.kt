/*
 * Asks the view model to refresh live mappers, then the leaderboard.
 */
package sh.mapme.mapper.ui.home

import sh.mapme.mapper.MainViewModel

private val HomeScreenRefreshAction = { viewModel: MainViewModel -> viewModel.refreshLiveMappers(); viewModel.refreshLeaderboard() }
