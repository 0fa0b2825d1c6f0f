/*
 * Drives one BLE radio: it scans and collects devices, connects, and then walks a fixed handshake
 * in which each reply triggers the next request. The connection leads to service discovery, then
 * to notifications on the TX characteristic, then to an app-start frame. The self-info reply
 * starts channel queries by index, which go on until the coverage channel is found and
 * coverageChannelReady is set. Outgoing frames are written to the RX characteristic, and incoming
 * notifications on TX are split into push codes and command replies. The owner plugs in the cell
 * source and the send, hear and channel-text callbacks.
 */
package sh.mapme.mapper.data

import android.bluetooth.*
import android.bluetooth.le.*
import android.content.Context
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableStateFlow
import sh.mapme.mapper.PushCode
import java.util.UUID
import kotlin.random.Random

/** The radio over its UART service: one frame per characteristic value. */
class BleManager(private val context: Context, private val scope: CoroutineScope) {
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val isScanning = MutableStateFlow(false)
    val devices = MutableStateFlow<List<BluetoothDevice>>(emptyList())
    val isConnected = MutableStateFlow(false)
    val selfInfo = MutableStateFlow<SelfInfo?>(null)
    val coverageChannelReady = MutableStateFlow(false)
    internal val _isTxActive = MutableStateFlow(false)

    /** The cell that coverage messages carry. */
    var currentH3: () -> String? = { null }
    var onTxSent: () -> Unit = {}
    /**
     * Receives the byte at index 2 of an rx log push, as a signed Int.
     */
    var onRxHeard: (rssi: Int) -> Unit = {}
    var onChannelText: (String) -> Unit = {}

    /**
     * Set on every connection state change, a disconnect included, so send keeps the last handle.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Index of the coverage channel on the radio; it stays 0 until a channel info reply matches,
     * and afterwards it keeps its last value.
     */
    private var coverageChannel: Byte = 0
    private var txJob: Job? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Each device is added once, by address, and repeated advertisements are dropped.
            if (devices.value.none { it.address == result.device.address }) devices.value += result.device
        }
    }

    fun startScan() {
        adapter.bluetoothLeScanner.startScan(scanCallback)
        isScanning.value = true
    }

    fun stopScan() {
        adapter.bluetoothLeScanner.stopScan(scanCallback)
        isScanning.value = false
    }

    fun connect(device: BluetoothDevice) {
        // Scanning stops before connecting; autoConnect false asks for a direct connection
        // attempt.
        stopScan()
        device.connectGatt(context, false, gattCallback)
    }

    /**
     * Nothing is sent until both a cell and the coverage channel are known. onTxSent fires once
     * the frame has been handed to send, which can still drop it when there is no GATT link or RX
     * characteristic.
     */
    fun sendCoverageMessage() {
        val h3 = currentH3() ?: return
        if (!coverageChannelReady.value) return
        sendChannelText(h3)
        onTxSent()
    }

    fun scheduleNextCoverageTx() {
        // Cancelling first keeps a single pending timer across repeated calls. The delay is random
        // in [60 s, 180 s), since Random.nextLong excludes the upper bound.
        txJob?.cancel()
        txJob = scope.launch { scheduleNextCoverageTxAfterDelay(Random.nextLong(TX_MIN_INTERVAL_MS, TX_MAX_INTERVAL_MS)) }
    }

    fun sendChannelText(text: String) {
        // Frame layout: the command, a zero byte, the channel index, the Unix time in seconds as
        // four bytes with the low byte first, then the UTF-8 text. For example, ts 0x01020304
        // gives the bytes 04 03 02 01.
        val ts = (System.currentTimeMillis() / 1000).toInt()
        send(byteArrayOf(CMD_SEND_CHANNEL_TEXT, 0, coverageChannel, ts.toByte(), (ts shr 8).toByte(), (ts shr 16).toByte(), (ts shr 24).toByte()) + text.toByteArray())
    }

    private fun send(frame: ByteArray) {
        // Frames are dropped silently with no connection or before the service is discovered.
        val g = gatt ?: return
        val rx = g.getService(SERVICE)?.getCharacteristic(RX_CHAR) ?: return
        g.writeCharacteristic(rx, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            gatt = g
            isConnected.value = newState == BluetoothProfile.STATE_CONNECTED
            // A disconnect also clears coverageChannelReady, so coverage sends stop until the
            // handshake runs again after a reconnect.
            if (isConnected.value) g.discoverServices() else coverageChannelReady.value = false
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // Without the service nothing further happens and the handshake stops here.
            val tx = g.getService(SERVICE)?.getCharacteristic(TX_CHAR) ?: return
            g.setCharacteristicNotification(tx, true)
            // This descriptor write is what leads to onDescriptorWrite, the next handshake step.
            g.writeDescriptor(tx.getDescriptor(CCCD), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Any finished descriptor write, whatever its status, starts the app session: the
            // command, a 1, six zero bytes, then the app name.
            send(byteArrayOf(CMD_APP_START, 1) + ByteArray(6) + "mapme".toByteArray())
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            // Known push codes are handled here; a first byte that is not a push code is treated
            // as a reply to a command.
            when (PushCode.fromByte(value[0])) {
                PushCode.LOG_RX_DATA -> onRxHeard(value[2].toInt())
                // Each channel-message reply requests the next message, so the queue is drained
                // until the radio answers with a different reply.
                PushCode.MSG_WAITING -> send(byteArrayOf(CMD_SYNC_NEXT_MESSAGE))
                null -> onResponse(value)
                else -> {}
            }
        }
    }

    private fun onResponse(f: ByteArray) {
        when (f[0]) {
            RESP_SELF_INFO -> {
                // Bytes 58 to the end are the node name, with trailing NULs cut off. Bytes 4 to 35
                // are shown as 64 hex characters. This reply starts the channel search at index 0.
                selfInfo.value = SelfInfo(f.copyOfRange(58, f.size).decodeToString().trimEnd('\u0000'), f.copyOfRange(4, 36).toHexString())
                send(byteArrayOf(CMD_GET_CHANNEL, 0))
            }
            // The 32-byte name field at bytes 2 to 33 is cut at its first NUL before the
            // comparison, so "#mapme" followed by 26 zero bytes matches.
            RESP_CHANNEL_INFO ->
                if (f.copyOfRange(2, 34).decodeToString().substringBefore('\u0000') == COVERAGE_CHANNEL) {
                    coverageChannel = f[1]
                    coverageChannelReady.value = true
                } else {
                    // Asks for the next index. The walk ends only when the radio answers a query
                    // with another reply code, because such a reply starts no further request.
                    send(byteArrayOf(CMD_GET_CHANNEL, (f[1] + 1).toByte()))
                }
            RESP_CHANNEL_MSG -> {
                // The text runs from byte 8 to the end, decoded as UTF-8.
                onChannelText(f.copyOfRange(8, f.size).decodeToString())
                send(byteArrayOf(CMD_SYNC_NEXT_MESSAGE))
            }
        }
    }

    companion object {
        val SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val RX_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val TX_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val COVERAGE_CHANNEL = "#mapme"
        const val CMD_APP_START: Byte = 0x01
        const val CMD_SEND_CHANNEL_TEXT: Byte = 0x03
        const val CMD_SYNC_NEXT_MESSAGE: Byte = 0x0A
        const val CMD_GET_CHANNEL: Byte = 0x1F
        const val RESP_SELF_INFO: Byte = 0x05
        const val RESP_CHANNEL_MSG: Byte = 0x08
        const val RESP_CHANNEL_INFO: Byte = 0x12
        /**
         * Bounds of the random auto-send delay, in milliseconds.
         */
        const val TX_MIN_INTERVAL_MS = 60_000L
        const val TX_MAX_INTERVAL_MS = 180_000L
    }
}

/**
 * An empty array yields "", and the output is always twice the array size in length.
 */
fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }
/**
 * A negative byte prints its unsigned value, e.g. -1 gives "ff".
 */
fun Byte.toHexString(): String = "%02x".format(this)
