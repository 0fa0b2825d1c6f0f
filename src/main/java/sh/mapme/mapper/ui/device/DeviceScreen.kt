package sh.mapme.mapper.ui.device

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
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
    val pingCooldown = remember { mutableStateOf(0) }
    LaunchedEffect(pingCooldown.value) {
        if (pingCooldown.value > 0) {
            delay(1_000)
            pingCooldown.value--
        }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(self?.nodeName ?: "…", style = MaterialTheme.typography.headlineSmall)
        Text(self?.publicKey.orEmpty(), style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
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
            Text(device.name ?: "Unbekanntes Gerät", style = MaterialTheme.typography.titleMedium)
            Text(device.address, style = MaterialTheme.typography.bodySmall)
        }
    }
}

private const val PING_COOLDOWN_S = 30
