/*
 * Shows the radio device panel: a scan list while disconnected, and once connected the node's
 * identity, a manual ping button with a cooldown and the auto-send switch. All state comes from
 * the view model's flows, so a successful connection swaps the screens without any navigation.
 */
package sh.mapme.mapper.ui.device

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.unit.*
import kotlinx.coroutines.delay
import sh.mapme.mapper.MainViewModel

@Composable
fun DeviceScreen(vm: MainViewModel) {
    val connected by vm.isConnected.collectAsState()
    if (connected) ConnectedScreen(vm) else ScanningScreen(vm)
}

@Composable
private fun ScanningScreen(vm: MainViewModel) {
    val isScanning = vm.isScanning.collectAsState()
    val devices by vm.devices.collectAsState()
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { with(ScanningButtonItem(vm, isScanning)) { Content() } }
        // Rows are keyed by Bluetooth address, the same key the device list uses to drop
        // duplicates.
        items(
            devices.size,
            key = ItemsKeyLookup({ (it as BluetoothDevice).address }, devices),
            contentType = ItemsContentTypeLookup(ItemsNullContentType, devices),
        ) { index -> with(ScanningDeviceItemContent(devices, vm)) { ItemContent(index) } }
    }
}

@Composable
private fun ConnectedScreen(vm: MainViewModel) {
    val self by vm.selfInfo.collectAsState()
    val currentH3 by vm.currentH3.collectAsState()
    val channelReady = vm.coverageChannelReady.collectAsState()
    val txActive by vm.isTxActive.collectAsState()
    // Seconds left until the next manual ping; 0 means a ping is allowed.
    val pingCooldown = remember { mutableStateOf(0) }
    // Keyed on the value, the effect restarts on every change. Each run waits one second and
    // decrements, so 30 counts down to 0 in about 30 s and then stops. Leaving the screen drops
    // the remembered count.
    LaunchedEffect(pingCooldown.value) {
        if (pingCooldown.value > 0) {
            delay(1_000)
            pingCooldown.value--
        }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(self?.nodeName ?: "…", style = MaterialTheme.typography.headlineSmall)
        Text(self?.publicKey.orEmpty(), style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
        // Enabled only with the coverage channel ready, a known cell and no cooldown. These are
        // the same conditions sendCoverageMessage checks, plus the cooldown.
        Button(
            onClick = { vm.ping(); pingCooldown.value = PING_COOLDOWN_S },
            enabled = channelReady.value && currentH3 != null && pingCooldown.value == 0,
            modifier = Modifier.fillMaxWidth(),
        ) { ConnectedScreenPingLabel(currentH3, channelReady, pingCooldown) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Auto-TX", Modifier.weight(1f))
            Switch(checked = txActive, onCheckedChange = vm::setTxActive)
        }
    }
}

@Composable
fun DeviceCard(device: BluetoothDevice, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            // A device without an advertised name shows a placeholder.
            Text(device.name ?: "Unbekannt", style = MaterialTheme.typography.titleMedium)
            Text(device.address, style = MaterialTheme.typography.bodySmall)
        }
    }
}

private const val PING_COOLDOWN_S = 30
