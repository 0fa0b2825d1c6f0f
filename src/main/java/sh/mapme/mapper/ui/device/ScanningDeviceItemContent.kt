/*
 * Draws the lazy-list entry at an index as a device card whose click connects to that device.
 */
package sh.mapme.mapper.ui.device

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import sh.mapme.mapper.MainViewModel

internal class ScanningDeviceItemContent(
    private val items: List<*>,
    private val viewModel: MainViewModel
) {

    @Composable
    fun LazyItemScope.ItemContent(index: Int) {
        // The cast throws unless every item in the list is a BluetoothDevice.
        val item = items[index] as BluetoothDevice
        DeviceCard(
            device = item,
            onClick = DeviceConnectAction(viewModel, item)
        )
    }
}
