package sh.mapme.mapper.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sh.mapme.mapper.MainViewModel
import sh.mapme.mapper.data.GhostDistance
import sh.mapme.mapper.ui.game.distanceLabel

@Composable
fun HomeScreen(
    vm: MainViewModel,
    onNavigateToDevice: () -> Unit,
    onNavigateToMap: () -> Unit,
    onNavigateToAlbum: () -> Unit,
) {
    val isLoadingHexes = vm.isLoadingHexes.collectAsState()
    val albumCards = vm.albumCards.collectAsState()
    val ghosts = vm.ghosts.collectAsState()
    val currentLocation = vm.currentLocation.collectAsState()
    val feed by vm.leaderboard.collectAsState()
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Column { HomeScreenHeaderItem(vm, isLoadingHexes) } }
        item { HomeScreenGameHubItem(albumCards, ghosts, currentLocation, onNavigateToMap, onNavigateToAlbum) }
        item {
            OutlinedButton(onClick = { HomeScreenNavigateDeviceAction(onNavigateToDevice) }, Modifier.fillMaxWidth()) {
                Text("📡 Gerät")
            }
        }
        item { Text("Rangliste", style = MaterialTheme.typography.titleMedium) }
        items(feed) { e ->
            Row(Modifier.fillMaxWidth()) {
                Text("${if (e.isFirst) "🥇 " else ""}${e.name ?: "Anonym"} · ${e.what}", Modifier.weight(1f))
                Text("+${e.points}")
            }
        }
    }
}

@Composable
fun GameHubCard(
    albumCount: Int,
    albumPoints: Int,
    isloadingGhosts: Int,
    nearest: GhostDistance?,
    onNavigateToMap: () -> Unit,
    onNavigateToAlbum: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Geisterjagd", style = MaterialTheme.typography.titleMedium)
            Text("Album: $albumCount Karten · $albumPoints Punkte")
            Text("Geister in der Nähe: $isloadingGhosts")
            Text(nearest?.let { "Nächster: ${it.ghost.kind.emoji} ${it.ghost.kind.title} · ${distanceLabel(it.distanceM)}" } ?: "Kein fangbarer Geist")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onNavigateToMap) { Text("Zur Karte") }
                OutlinedButton(onClick = onNavigateToAlbum) { Text("Zum Album") }
            }
        }
    }
}
