// Stand-in for the mesh radio, on Robolectric's BLE shadows: a scan finds it, and its UART service answers the
// app's frames. System properties: radio.name, radio.channel (the coverage channel's name), radio.incoming (one
// queued channel text). Each sent channel text is echoed back as heard (log rx data), as by a repeater.
package sh.mapme.mapper

import android.bluetooth.*
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.*
import org.robolectric.Shadows.shadowOf
import sh.mapme.mapper.data.BleManager

/**
 * Makes Robolectric's Bluetooth shadows show one device in scans and, on connect, a service with
 * write and notify characteristics; each frame the app writes is answered by its first byte with
 * notifications posted to the main looper.
 */
object RadioStub {
    val sentTexts = mutableListOf<String>()

    fun install(context: Context) {
        sentTexts.clear()
        val name = System.getProperty("radio.name", "Mapme-Knoten")
        val channels = listOf("Public", System.getProperty("radio.channel", BleManager.COVERAGE_CHANNEL))
        var incoming = System.getProperty("radio.incoming", "Hallo Mesh")
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice("C0:FF:EE:00:00:01")
        shadowOf(device).setName(name)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -60, 0L))
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val service = BluetoothGattService(BleManager.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val tx = BluetoothGattCharacteristic(BleManager.TX_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            tx.addDescriptor(BluetoothGattDescriptor(BleManager.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(BluetoothGattCharacteristic(BleManager.RX_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
            service.addCharacteristic(tx)
            val radio = shadowOf(gatt)
            radio.addDiscoverableService(service)
            radio.allowCharacteristicNotification(tx)
            val app = radio.gattCallback
            radio.setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
                override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
                override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
                // Unlike Android, which would then call the app's onCharacteristicWrite, this
                // wrapper never forwards the write result to the app.
                override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                    val f = c.value
                    val replies = when (f[0]) {
                        // self info (node name from byte 58), then "message waiting"
                        BleManager.CMD_APP_START -> listOf(ByteArray(58) { if (it == 0) 5 else it.toByte() } + name.toByteArray(), byteArrayOf(-125))
                        BleManager.CMD_GET_CHANNEL -> listOf(channels.getOrNull(f[1].toInt())?.let { byteArrayOf(0x12, f[1]) + it.toByteArray().copyOf(32) } ?: byteArrayOf(1))
                        BleManager.CMD_SEND_CHANNEL_TEXT -> {
                            sentTexts += f.copyOfRange(7, f.size).decodeToString()
                            listOf(byteArrayOf(0), byteArrayOf(-120, 24, -72))
                        }
                        BleManager.CMD_SYNC_NEXT_MESSAGE -> listOf(incoming?.let { ByteArray(8) { 8 } + it.toByteArray() } ?: byteArrayOf(0x0A)).also { incoming = null }
                        else -> listOf(byteArrayOf(1))
                    }
                    replies.forEach { Handler(Looper.getMainLooper()).post { app.onCharacteristicChanged(g, tx, it) } }
                }
            })
            radio.notifyConnection(device.address)
        }
    }
}
