/*
 * Builds the home screen's game hub card from album cards, ghosts and the current location. It
 * counts the albums, sums their points and counts the ghosts, then hands these numbers, the
 * nearest ghost and both navigation callbacks to GameHubCard. Reading each State's value here
 * makes the card recompose when any of them changes.
 */
package sh.mapme.mapper.ui.home

import android.location.Location
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import sh.mapme.mapper.data.AlbumCard
import sh.mapme.mapper.data.Ghost
import sh.mapme.mapper.data.GhostMath

internal val HomeScreenGameHubItem =
    @Composable { albumCards: State<List<AlbumCard>>,
                  ghosts: State<List<Ghost>>,
                  currentLocation: State<Location?>,
                  onNavigateToMap: () -> Unit,
                  onNavigateToAlbum: () -> Unit ->
        val albumCount = albumCards.value.size
        // Yields zero when there are no album cards.
        val albumPoints = albumCards.value.sumOf { it.points }
        val ghostCount = ghosts.value.size
        // Closest ghost that is not receive-only, if a location and ghosts are known
        val nearestGhost = currentLocation.value?.let { loc ->
            if (ghosts.value.isEmpty()) null
            else GhostMath.nearestByKind(loc.latitude, loc.longitude, ghosts.value)
                .values
                .filter { !it.ghost.kind.rxOnly }
                .minByOrNull { it.distanceM } }
        // nearestGhost stays null when the location is unknown, when there are no ghosts, or when
        // every nearest ghost is receive-only.
        GameHubCard(
            albumCount = albumCount,
            albumPoints = albumPoints,
            ghostCount = ghostCount,
            nearest = nearestGhost,
            onNavigateToMap = onNavigateToMap,
            onNavigateToAlbum = onNavigateToAlbum
        )
    }
