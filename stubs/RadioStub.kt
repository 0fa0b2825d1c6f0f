// Stand-in for the mesh radio (there is no radio here): sets up Robolectric's own BLE shadows so that a scan
// finds one radio whose GATT connection answers the app's frames like the radio's UART service.
// System properties: radio.name (node name), radio.channel (the coverage channel's name),
// radio.incoming (one queued channel text). After each sent channel text it pushes a log-rx-data frame,
// as if a repeater echoed it.
package sh.mapme.mapper

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import sh.mapme.mapper.data.BleManager

object RadioStub {
    /** The channel texts the app sent, in order. */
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
            val rx = BluetoothGattCharacteristic(BleManager.RX_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
            val tx = BluetoothGattCharacteristic(BleManager.TX_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            tx.addDescriptor(BluetoothGattDescriptor(BleManager.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(rx)
            service.addCharacteristic(tx)
            val radio = shadowOf(gatt)
            radio.addDiscoverableService(service)
            radio.allowCharacteristicNotification(tx)
            val app = radio.gattCallback
            radio.setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
                override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
                override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
                override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                    val f = c.value
                    val replies = when (f[0]) {
                        BleManager.CMD_APP_START -> listOf(ByteArray(58) { if (it == 0) 0x05 else it.toByte() } + name.toByteArray(), byteArrayOf(0x83.toByte()))
                        BleManager.CMD_GET_CHANNEL -> listOf(channels.getOrNull(f[1].toInt())?.let { byteArrayOf(0x12, f[1]) + it.toByteArray().copyOf(32) } ?: byteArrayOf(0x01))
                        BleManager.CMD_SEND_CHANNEL_TEXT -> {
                            sentTexts += f.copyOfRange(7, f.size).decodeToString()
                            listOf(byteArrayOf(0x00), byteArrayOf(0x88.toByte(), 24, -72))
                        }
                        BleManager.CMD_SYNC_NEXT_MESSAGE -> listOf(incoming?.let { ByteArray(8) { 0x08 } + it.toByteArray() } ?: byteArrayOf(0x0A)).also { incoming = null }
                        else -> listOf(byteArrayOf(0x01))
                    }
                    replies.forEach { Handler(Looper.getMainLooper()).post { app.onCharacteristicChanged(g, tx, it) } }
                }
            })
            radio.notifyConnection(device.address)
        }
    }
}
