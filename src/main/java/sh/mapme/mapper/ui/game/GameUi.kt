/*
 * Holds the shared game widgets: pill chips and side buttons, a bottom sheet frame, the radar with
 * the nearest ghost of each kind, a timed catch toast, the trade confirmation sheet and the album
 * list. Widgets that need state collect the view model's or GhostHunt's flows directly. The trade
 * sheet appears whenever a trade is pending, and its buttons either clear the trade or call
 * confirmTrade.
 */
package sh.mapme.mapper.ui.game

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.unit.*
import kotlinx.coroutines.delay
import sh.mapme.mapper.MainViewModel
import sh.mapme.mapper.data.*
import kotlin.math.roundToInt

/**
 * Below 1000 m the metres are rounded; otherwise the distance is given in km with one decimal,
 * formatted in the default locale. For example, 1234 gives "1.2 km" ("1,2 km" in a German locale),
 * and 999.6 rounds up to "1000 m".
 */
fun distanceLabel(m: Double): String = if (m < 1000) "${m.roundToInt()} m" else "%.1f km".format(m / 1000)

@Composable
private fun Chip(onClick: () -> Unit, content: @Composable () -> Unit) {
    // A 50 percent corner radius makes the surface a pill.
    Surface(onClick = onClick, shape = RoundedCornerShape(50), shadowElevation = 4.dp) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

@Composable
fun PlayerChip(name: String, cards: Int, points: Int, onClick: () -> Unit) = Chip(onClick) {
    Text(name, fontWeight = FontWeight.Bold)
    Text("🃏 $cards · $points P")
}

@Composable
fun LinkChip(connected: Boolean, onClick: () -> Unit) = Chip(onClick) {
    Text(if (connected) "🟢 Funk" else "⚪ Kein Funk")
}

@Composable
fun SideButton(icon: String, label: String, badge: Int? = null, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(16.dp), shadowElevation = 4.dp) {
        Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The badge is drawn only when a count is given.
            BadgedBox(badge = { badge?.let { Badge { Text("$it") } } }) { Text(icon, fontSize = 24.sp) }
            Text(label, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** The nearest catchable ghost and its distance. */
@Composable
fun MonstiButton(nearest: GhostDistance?, onClick: () -> Unit) =
    SideButton(nearest?.ghost?.kind?.emoji ?: "👻", nearest?.let { distanceLabel(it.distanceM) } ?: "Radar", onClick = onClick)

@Composable
private fun Sheet(content: @Composable ColumnScope.() -> Unit) {
    // Aligned to the bottom of the whole screen and padded above the navigation bar.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), shadowElevation = 8.dp) {
            Column(Modifier.windowInsetsPadding(WindowInsets.navigationBars).padding(20.dp), content = content)
        }
    }
}

@Composable
fun RadarSheet(ghosts: List<Ghost>, lat: Double?, lon: Double?, onDismiss: () -> Unit) = Sheet {
    Text("Radar", style = MaterialTheme.typography.titleLarge)
    // Without a complete fix no distances are computed.
    if (lat == null || lon == null) {
        Text("Kein GPS")
    } else {
        // One line per kind, nearest first; rxOnly kinds are marked because a send cannot catch
        // them.
        GhostMath.nearestByKind(lat, lon, ghosts).values.sortedBy { it.distanceM }.forEach {
            val kind = it.ghost.kind
            Text("${kind.emoji} ${kind.title}${if (kind.rxOnly) " (nur RX)" else ""} · ${distanceLabel(it.distanceM)}")
        }
    }
    Button(onClick = onDismiss, Modifier.fillMaxWidth()) { Text("Schließen") }
}

/** Shows the last catch for three seconds. */
@Composable
fun CatchToastHost(hunt: GhostHunt, modifier: Modifier) {
    val lastCatch by hunt.lastCatch.collectAsState()
    var shown by remember { mutableStateOf<AlbumCard?>(null) }
    // Keyed on the card, a new catch restarts the three-second timer. Because the effect also runs
    // each time the host enters composition, coming back shows the last catch again.
    LaunchedEffect(lastCatch) {
        shown = lastCatch
        delay(3_000)
        shown = null
    }
    shown?.let {
        Surface(modifier, RoundedCornerShape(50), MaterialTheme.colorScheme.tertiaryContainer) {
            Text("${it.kind.emoji} ${it.kind.title} gefangen! +${it.points}", Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
        }
    }
}

@Composable
fun TradeSheetHost(vm: MainViewModel) {
    // The sheet is shown only while a trade is pending. Confirming an outgoing trade while the
    // coverage channel is not ready leaves the trade set, so the sheet stays open.
    val trade by vm.trade.collectAsState()
    trade?.let { t ->
        Sheet {
            Text(if (t.incoming) "Tauschangebot aus dem Mesh" else "Karte zum Tausch anbieten?", style = MaterialTheme.typography.titleLarge)
            Text("${t.card.kind.emoji} ${t.card.kind.title} · ${t.card.points} P")
            Row {
                // Cancelling clears the pending trade directly, and no message is sent.
                OutlinedButton(onClick = { vm.trade.value = null }, Modifier.weight(1f)) { Text("Abbrechen") }
                Button(onClick = vm::confirmTrade, Modifier.weight(1f)) { Text(if (t.incoming) "Annehmen" else "Anbieten") }
            }
        }
    }
}

/** A tap on a card offers it for trade. */
@Composable
fun AlbumScreen(vm: MainViewModel) {
    val cards by vm.albumCards.collectAsState()
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The header counts the cards and adds up their points.
        item { Text("Album · ${cards.size} Karten · ${cards.sumOf { it.points }} P", style = MaterialTheme.typography.titleMedium) }
        items(cards) { card ->
            Card(onClick = { vm.offerTrade(card) }, modifier = Modifier.fillMaxWidth()) {
                Text("${card.kind.emoji} ${card.kind.title} · ${card.points} P", Modifier.padding(16.dp))
            }
        }
    }
}
