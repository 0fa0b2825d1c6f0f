/*
 * Joins the radio link, the ghost game, the location feed and the server API into the state flows
 * the screens read. Each location fix sets the current cell, which the radio link reads back
 * through its currentH3 callback when it sends. The radio's send and hear callbacks pass the fix
 * on to the ghost hunt, and a channel text in the trade form opens an incoming trade. Server data
 * is requested from init and again on each refresh, each request in its own coroutine on
 * viewModelScope.
 */
package sh.mapme.mapper

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.location.*
import android.os.Looper
import androidx.lifecycle.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import sh.mapme.mapper.data.*

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val ble = BleManager(app, viewModelScope)
    private val api = ServerApi.create()
    private val h3 = UberH3Cells()
    val ghostHunt = GhostHunt()

    val isConnected = ble.isConnected
    val selfInfo = ble.selfInfo
    val isScanning = ble.isScanning
    val devices = ble.devices
    val coverageChannelReady = ble.coverageChannelReady
    // This is the radio link's own flow, not a copy, and setTxActive writes it directly.
    val isTxActive = ble._isTxActive
    val albumCards = ghostHunt.album
    val ghosts = ghostHunt.ghosts

    val currentLocation = MutableStateFlow<Location?>(null)
    val currentH3 = MutableStateFlow<String?>(null)
    val hexes = MutableStateFlow<List<ServerHex>>(emptyList())
    val isLoadingHexes = MutableStateFlow(false)
    val leaderboard = MutableStateFlow<List<GameFeedEntry>>(emptyList())
    val trade = MutableStateFlow<Trade?>(null)

    init {
        ble.currentH3 = { currentH3.value }
        // Without a fix, a send or a heard packet is not counted for the hunt.
        ble.onTxSent = { currentLocation.value?.let { ghostHunt.onTx(it.latitude, it.longitude) } }
        ble.onRxHeard = { currentLocation.value?.let { ghostHunt.onRx(it.latitude, it.longitude) } }
        // A text counts as a trade only if it is exactly the prefix plus an enum name, e.g.
        // "TAUSCH SPUK"; any other text is ignored.
        ble.onChannelText = { text ->
            GhostKind.entries.firstOrNull { text == "$TRADE_PREFIX${it.name}" }?.let {
                // The card gets ghost id 0 and the kind's standard points, and it replaces any
                // trade already pending.
                trade.value = Trade(AlbumCard(0, it, it.points, System.currentTimeMillis()), incoming = true)
            }
        }
        refreshLiveMappers()
        refreshLeaderboard()
    }

    fun connect(device: BluetoothDevice) = ble.connect(device)
    fun startScan() = ble.startScan()
    fun stopScan() = ble.stopScan()
    fun ping() = ble.sendCoverageMessage()

    // Turning on restarts the random send timer; turning off only clears the flag.
    fun setTxActive(on: Boolean) {
        ble._isTxActive.value = on
        if (on) ble.scheduleNextCoverageTx()
    }

    /** A failed request keeps the old data. */
    fun refreshLiveMappers() {
        viewModelScope.launch {
            isLoadingHexes.value = true
            // Both requests share one runCatching, so if the ghosts request fails after the hexes
            // request succeeded, the new hexes stay and the ghost list keeps its old value. A body
            // without hexes gives an empty list.
            runCatching {
                hexes.value = api.hexes().hexes.orEmpty()
                ghostHunt.setGhosts(api.ghosts())
            }
            // Cleared whether the requests succeeded or failed.
            isLoadingHexes.value = false
        }
    }

    fun refreshLeaderboard() {
        viewModelScope.launch { runCatching { leaderboard.value = api.leaderboard() } }
    }

    fun offerTrade(card: AlbumCard) {
        trade.value = Trade(card, incoming = false)
    }

    // An incoming trade adds the card. An outgoing trade sends the trade text and removes the
    // first equal card. If the coverage channel is not ready, an outgoing trade returns before the
    // trade is cleared, so the trade stays pending and its sheet stays open.
    fun confirmTrade() {
        val t = trade.value ?: return
        if (t.incoming) {
            ghostHunt.album.value += t.card
        } else {
            if (!coverageChannelReady.value) return
            ble.sendChannelText("$TRADE_PREFIX${t.card.kind.name}")
            ghostHunt.album.value -= t.card
        }
        trade.value = null
    }

    // Fixes come from GPS at most every 5 s and only after 5 m of movement, and they are delivered
    // on the main looper. The caller must already hold the location permission; the annotation
    // only silences the check.
    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        (getApplication<Application>().getSystemService(Context.LOCATION_SERVICE) as LocationManager).requestLocationUpdates(
            LocationManager.GPS_PROVIDER, 5_000L, 5f,
            LocationListener { l ->
                currentLocation.value = l
                currentH3.value = h3.h7Of(l.latitude, l.longitude)
            },
            Looper.getMainLooper(),
        )
    }

    companion object {
        /**
         * Channel texts made of this prefix plus a GhostKind name are trade offers, so sending and
         * receiving both depend on the exact spelling.
         */
        const val TRADE_PREFIX = "TAUSCH "
    }
}
