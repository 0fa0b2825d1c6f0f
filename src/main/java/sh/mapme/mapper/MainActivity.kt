/*
 * Requests location and Bluetooth permissions, starts location updates once fine location is
 * available, and hosts the Compose UI. MainApp builds a NavHost that starts on "map" and has three
 * sub-screens ("home", "device", "jagd"). Each sub-screen is wrapped in SubScreen, whose back
 * button pops to "map". While the map is showing, a top chip row and a bottom bar read the shared
 * MainViewModel's state flows. The radar sheet, trade sheet and catch toast are layered above
 * every route. Each forward navigation uses popUpTo("map"), so the back stack holds at most map
 * plus one sub-screen.
 */
package sh.mapme.mapper

import android.Manifest.permission.*
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import sh.mapme.mapper.data.GhostMath
import sh.mapme.mapper.ui.device.DeviceScreen
import sh.mapme.mapper.ui.game.AlbumScreen
import sh.mapme.mapper.ui.game.CatchToastHost
import sh.mapme.mapper.ui.game.PlayerChip
import sh.mapme.mapper.ui.game.LinkChip
import sh.mapme.mapper.ui.game.SideButton
import sh.mapme.mapper.ui.game.MonstiButton
import sh.mapme.mapper.ui.game.RadarSheet
import sh.mapme.mapper.ui.game.TradeSheetHost
import sh.mapme.mapper.ui.home.HomeScreen
import sh.mapme.mapper.ui.map.MapScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The delegate gives the activity-scoped instance, which is the same object MainApp later
        // gets from viewModel(), so permission handling and the UI share one state.
        val vm: MainViewModel by viewModels()
        // Keeps only the permissions not yet granted, so the request below asks only for those.
        val missing = arrayOf(ACCESS_FINE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            vm.startLocationUpdates()
        } else {
            // Registration happens in onCreate, before the activity is started, which the result
            // API requires. Only the fine-location entry gates updates; a Bluetooth denial alone
            // does not stop them, and `== true` treats a missing entry as not granted.
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                if (it[ACCESS_FINE_LOCATION] == true) vm.startLocationUpdates()
            }.launch(missing.toTypedArray())
        }
        setContent { MaterialTheme { MainApp() } }
    }
}

@Composable
fun MainApp() {
    val nav = rememberNavController()
    // Resolves against the activity as store owner, returning the same MainViewModel created in
    // onCreate.
    val vm: MainViewModel = viewModel()
    val connected by vm.isConnected.collectAsState()
    val self by vm.selfInfo.collectAsState()
    val album by vm.albumCards.collectAsState()
    val ghosts by vm.ghosts.collectAsState()
    val loc by vm.currentLocation.collectAsState()
    var showRadar by remember { mutableStateOf(false) }

    val back by nav.currentBackStackEntryAsState()
    val route = back?.destination?.route
    // True on every route except "map". Before the first back-stack entry exists (back == null),
    // the map overlays are still drawn.
    val onOverlay = route != "map" && back != null

    // Recomputed only when ghosts or location change. rxOnly kinds are skipped, nearestByKind
    // yields one entry per kind, and the closest by distanceM wins. For example, entries at 120 m
    // and 45 m give the 45 m one. The result is null with no fix or no candidates.
    val nearest = remember(ghosts, loc) {
        loc?.let { l ->
            GhostMath.nearestByKind(l.latitude, l.longitude, ghosts.filter { !it.kind.rxOnly }).values.minByOrNull { it.distanceM }
        }
    }

    Box(Modifier.fillMaxSize()) {
        NavHost(navController = nav, startDestination = "map", modifier = Modifier.fillMaxSize()) {
            composable("map") { MapScreen(vm) }
            composable("home") {
                // Passing false pops everything above "map" but keeps the map itself on the stack.
                SubScreen(onBack = { nav.popBackStack("map", false) }) {
                    // The positional callbacks open the device screen, return to the map, and open
                    // the album, in that order.
                    HomeScreen(
                        vm,
                        { nav.navigate("device") { popUpTo("map") } },
                        { nav.popBackStack("map", false) },
                        { nav.navigate("jagd") { popUpTo("map") } },
                    )
                }
            }
            composable("device") {
                SubScreen(onBack = { nav.popBackStack("map", false) }) { DeviceScreen(vm) }
            }
            composable("jagd") {
                SubScreen(onBack = { nav.popBackStack("map", false) }) { AlbumScreen(vm) }
            }
        }

        if (!onOverlay) {
            // top chips
            Row(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                // A null or blank node name falls back to "Mapper". The chip also gets the card
                // count and the sum of the cards' points.
                PlayerChip(
                    self?.nodeName?.takeIf { it.isNotBlank() } ?: "Mapper",
                    album.size,
                    album.sumOf { it.points },
                ) { nav.navigate("home") { popUpTo("map") } }
                // The weighted spacer pushes LinkChip to the far edge.
                Spacer(Modifier.weight(1f))
                LinkChip(connected) { nav.navigate("device") { popUpTo("map") } }
            }

            // bottom bar
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = 28.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start,
            ) {
                SideButton("📖", "Album", album.size) { nav.navigate("jagd") { popUpTo("map") } }
                Spacer(Modifier.weight(1f))
                // Tapping the centre button only raises the flag; the sheet itself is drawn
                // further down, outside the overlay check.
                MonstiButton(nearest) { showRadar = true }
                Spacer(Modifier.weight(1f))
                SideButton(
                    if (connected) "📡" else "🔌",
                    if (connected) "Mesh" else "Verbinden",
                ) { nav.navigate("device") { popUpTo("map") } }
            }
        }

        // The dismiss callback resets the flag. A null location passes null coordinates through to
        // the sheet.
        if (showRadar) RadarSheet(ghosts, loc?.latitude, loc?.longitude) { showRadar = false }
        TradeSheetHost(vm)
        // Offset 66 dp below the status-bar inset, on top of every route.
        CatchToastHost(vm.ghostHunt, Modifier.align(Alignment.TopCenter).windowInsetsPadding(WindowInsets.statusBars).padding(top = 66.dp))
    }
}

@Composable
fun SubScreen(onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            FilledTonalButton(onClick = onBack) { Text("\u2190 Zurück") }
        }
        // weight(1f) gives the screen content all the height left after the back-button row.
        Box(Modifier.weight(1f)) { content() }
    }
}
