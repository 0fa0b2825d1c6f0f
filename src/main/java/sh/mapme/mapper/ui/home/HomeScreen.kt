/*
 * Builds the start screen as one scrolling list: a header, the ghost-hunt summary, a button to the
 * device screen and the leaderboard feed. Flows are collected here and handed to the item helpers
 * as State objects, and navigation leaves only through the three callbacks.
 */
package sh.mapme.mapper.ui.home

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.unit.*
import sh.mapme.mapper.MainViewModel
import sh.mapme.mapper.data.*
import sh.mapme.mapper.ui.game.distanceLabel

@Composable
fun HomeScreen(vm: MainViewModel, onNavigateToDevice: () -> Unit, onNavigateToMap: () -> Unit, onNavigateToAlbum: () -> Unit) {
    val isLoadingHexes = vm.isLoadingHexes.collectAsState()
    val albumCards = vm.albumCards.collectAsState()
    val ghosts = vm.ghosts.collectAsState()
    val currentLocation = vm.currentLocation.collectAsState()
    val feed by vm.leaderboard.collectAsState()
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Column { HomeScreenHeaderItem(vm, isLoadingHexes) } }
        item { HomeScreenGameHubItem(albumCards, ghosts, currentLocation, onNavigateToMap, onNavigateToAlbum) }
        item { OutlinedButton({ HomeScreenNavigateDeviceAction(onNavigateToDevice) }, Modifier.fillMaxWidth()) { Text("📡 Gerät") } }
        item { Text("Rangliste", style = MaterialTheme.typography.titleMedium) }
        // The first entry gets a medal, and a missing name is shown as anonymous.
        items(feed) { Text("${if (it.isFirst) "🥇 " else ""}${it.name ?: "Anonym"} · ${it.what} · +${it.points}") }
    }
}

/**
 * Display only: the counts and the nearest ghost come in already computed, and the two buttons
 * only call the navigation callbacks.
 */
@Composable
fun GameHubCard(
    albumCount: Int,
    albumPoints: Int,
    ghostCount: Int,
    nearest: GhostDistance?,
    onNavigateToMap: () -> Unit,
    onNavigateToAlbum: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Geisterjagd", style = MaterialTheme.typography.titleMedium)
            Text("Album: $albumCount Karten · $albumPoints Punkte")
            Text("Geister in der Nähe: $ghostCount")
            // Without a nearest ghost, the card says that none is catchable.
            Text(nearest?.let { "Nächster: ${it.ghost.kind.emoji} ${it.ghost.kind.title} · ${distanceLabel(it.distanceM)}" } ?: "Kein fangbarer Geist")
            Row {
                Button(onClick = onNavigateToMap) { Text("Zur Karte") }
                OutlinedButton(onClick = onNavigateToAlbum) { Text("Zum Album") }
            }
        }
    }
}
