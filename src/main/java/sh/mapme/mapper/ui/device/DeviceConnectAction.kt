/*
 * Wraps connecting to one Bluetooth device as a no-argument callback that calls the view model.
 */
package sh.mapme.mapper.ui.device

import android.bluetooth.BluetoothDevice
import sh.mapme.mapper.MainViewModel

internal class DeviceConnectAction(
    private val viewModel: MainViewModel,
    private val device: BluetoothDevice
) : () -> Unit {

    override fun invoke() {
        viewModel.connect(device)
    }
}
