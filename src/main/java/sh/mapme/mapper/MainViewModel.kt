package sh.mapme.mapper

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import sh.mapme.mapper.data.AlbumCard
import sh.mapme.mapper.data.BleManager
import sh.mapme.mapper.data.GameFeedEntry
import sh.mapme.mapper.data.GhostHunt
import sh.mapme.mapper.data.GhostKind
import sh.mapme.mapper.data.ServerApi
import sh.mapme.mapper.data.ServerHex
import sh.mapme.mapper.data.Trade
import sh.mapme.mapper.data.UberH3Cells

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
    val isTxActive = ble.isTxActive
    val albumCards = ghostHunt.album
    val ghosts = ghostHunt.ghosts

    private val _currentLocation = MutableStateFlow<Location?>(null)
    val currentLocation = _currentLocation.asStateFlow()
    private val _currentH3 = MutableStateFlow<String?>(null)
    val currentH3 = _currentH3.asStateFlow()
    private val _hexes = MutableStateFlow<List<ServerHex>>(emptyList())
    val hexes = _hexes.asStateFlow()
    private val _isLoadingHexes = MutableStateFlow(false)
    val isLoadingHexes = _isLoadingHexes.asStateFlow()
    private val _leaderboard = MutableStateFlow<List<GameFeedEntry>>(emptyList())
    val leaderboard = _leaderboard.asStateFlow()
    private val _trade = MutableStateFlow<Trade?>(null)
    val trade = _trade.asStateFlow()

    init {
        ble.onTxSent = { _currentLocation.value?.let { ghostHunt.onTx(it.latitude, it.longitude) } }
        ble.onRxHeard = { _currentLocation.value?.let { ghostHunt.onRx(it.latitude, it.longitude) } }
        ble.onChannelText = { text ->
            GhostKind.entries.firstOrNull { text == "$TRADE_PREFIX${it.name}" }?.let {
                _trade.value = Trade(AlbumCard(0, it, it.points, System.currentTimeMillis()), incoming = true)
            }
        }
        refreshLiveMappers()
        refreshLeaderboard()
    }

    fun connect(device: BluetoothDevice) = ble.connect(device)
    fun startScan() = ble.startScan()
    fun stopScan() = ble.stopScan()
    fun ping() = ble.sendCoverageMessage()

    fun setTxActive(on: Boolean) {
        ble._isTxActive.value = on
        if (on) ble.scheduleNextCoverageTx()
    }

    /** Hexes and ghosts from the server; a failed request keeps the old data. */
    fun refreshLiveMappers() {
        viewModelScope.launch {
            _isLoadingHexes.value = true
            runCatching {
                _hexes.value = api.hexes().hexes.orEmpty()
                ghostHunt.setGhosts(api.ghosts())
            }
            _isLoadingHexes.value = false
        }
    }

    fun refreshLeaderboard() {
        viewModelScope.launch { runCatching { _leaderboard.value = api.leaderboard() } }
    }

    fun offerTrade(card: AlbumCard) {
        _trade.value = Trade(card, incoming = false)
    }

    fun cancelTrade() {
        _trade.value = null
    }

    /** An own offer goes out on the coverage channel and leaves the album; an incoming one joins it. */
    fun confirmTrade() {
        val t = _trade.value ?: return
        if (t.incoming) {
            ghostHunt.album.value += t.card
        } else {
            if (!coverageChannelReady.value) return
            ble.sendChannelText("$TRADE_PREFIX${t.card.kind.name}")
            ghostHunt.album.value -= t.card
        }
        _trade.value = null
    }

    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        (getApplication<Application>().getSystemService(Context.LOCATION_SERVICE) as LocationManager).requestLocationUpdates(
            LocationManager.GPS_PROVIDER, 5_000L, 5f,
            LocationListener { l ->
                _currentLocation.value = l
                _currentH3.value = h3.h7Of(l.latitude, l.longitude)
                ble.currentH3 = _currentH3.value
            },
            Looper.getMainLooper(),
        )
    }

    companion object {
        const val TRADE_PREFIX = "TAUSCH "
    }
}
