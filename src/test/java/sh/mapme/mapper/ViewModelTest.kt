/*
 * Tests the view model against the server and radio prepared by installStandIns: loading and
 * refreshing, catching by ping and by echo, the auto-send timer, and trades in both directions.
 */
package sh.mapme.mapper

import android.os.Looper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sh.mapme.mapper.data.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewModelTest {
    /**
     * Reaches the ready-to-play state: scan, connect to the single device found, start location
     * updates and feed a fix.
     */
    private fun connectedVm() = MainViewModel(installStandIns()).apply {
        startScan()
        connect(devices.value.single())
        startLocationUpdates()
        giveFix()
    }

    private fun waitTx() {
        // Advances the main looper by the longest possible auto-send delay, so a send scheduled
        // before the call falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BleManager.TX_MAX_INTERVAL_MS))
        settle()
    }

    @Test fun refreshLoadsHexesGhostsAndFeed() {
        val vm = MainViewModel(installStandIns())
        settle()
        assertEquals(listOf(-72, -91, -108, -119, -131, null), vm.hexes.value.map { it.rssi })
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), vm.ghosts.value.map { it.id })
        assertEquals(listOf("Kiezfunk", "Spreeknoten"), vm.leaderboard.value.map { it.name })
        // A body without hexes gives an empty list rather than a failure, so the old hexes are
        // replaced.
        ServerStub.overrides["/hexes"] = "{}"
        vm.refreshLiveMappers()
        // Still true here, because the launched request has not finished when refreshLiveMappers
        // returns.
        assertTrue(vm.isLoadingHexes.value)
        settle()
        ServerStub.overrides.clear()
        assertFalse(vm.isLoadingHexes.value)
        assertEquals(0, vm.hexes.value.size)
    }

    @Test fun pingCatchesByTxAndTheEchoCatchesRxOnly() {
        val vm = connectedVm()
        vm.ping()
        settle()
        // The ping catches SPUK by sending, and the radio's echo, heard as rx, catches FUNKECHO.
        assertEquals(listOf(GhostKind.SPUK, GhostKind.FUNKECHO), vm.albumCards.value.map { it.kind })
        assertEquals(listOf(3L, 4L, 5L), vm.ghosts.value.map { it.id })
    }

    @Test fun autoTxSendsWhileActiveAndStopsWhenOff() {
        val vm = connectedVm()
        vm.setTxActive(true)
        waitTx()
        val sent = RadioStub.sentTexts.size
        assertTrue(sent > 0)
        // After switching off, two more full waits must add no sends.
        vm.setTxActive(false)
        waitTx()
        waitTx()
        assertEquals(sent, RadioStub.sentTexts.size)
    }

    @Test fun tradesEachWay() {
        System.setProperty("radio.incoming", "TAUSCH POLTERGEIST")
        // The property is set only while connecting, so the queued channel text is the trade
        // offer; it is cleared at once for later tests.
        val vm = try { connectedVm() } finally { System.clearProperty("radio.incoming") }
        assertEquals(true, vm.trade.value?.incoming)
        vm.confirmTrade()
        // Accepting added the POLTERGEIST card, which is now offered back. Sending it leaves one
        // trade text sent and an empty album.
        vm.offerTrade(vm.albumCards.value.single { it.kind == GhostKind.POLTERGEIST })
        vm.confirmTrade()
        assertEquals(listOf("TAUSCH POLTERGEIST"), RadioStub.sentTexts)
        assertTrue(vm.albumCards.value.isEmpty())
    }
}
