/*
 * Runs the whole app under Robolectric and drives it by tapping visible labels. It checks
 * navigation, the scan-connect-ping flow against RadioStub.sentTexts, and which warning the ping
 * button shows.
 */
package sh.mapme.mapper

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.mapme.mapper.data.UberH3Cells

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Taps the first node with each label in turn and settles after each tap, so the next label
     * has time to appear.
     */
    private fun tap(vararg labels: String) = labels.forEach {
        compose.onAllNodesWithText(it).onFirst().performClick()
        settle()
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun barsNavigateToAlbumAndBack() {
        launchApp()
        tap("Album")
        assertTrue(shows("Album · 0 Karten · 0 P"))
        assertFalse(shows("Verbinden"))
        tap("← Zurück")
        assertTrue(shows("Verbinden"))
    }

    @Test fun scanConnectAndPingThroughTheRadio() {
        launchApp()
        tap("Verbinden", "Scannen", "Mapme-Knoten")
        assertTrue(shows("NO GPS"))
        giveFix()
        tap("PING H3")
        // Exactly one channel text went out, and it is the cell of the fix that was given.
        assertEquals(listOf(UberH3Cells().h7Of(START_LAT, START_LON)), RadioStub.sentTexts)
        assertTrue(shows("PING (30s)"))
    }

    @Test fun noChannelOutranksNoGps() {
        // Renames the radio's second channel so that no channel matches; the property is cleared
        // in finally so later tests see the default.
        System.setProperty("radio.channel", "#anders")
        try {
            launchApp()
            tap("Verbinden", "Scannen", "Mapme-Knoten")
            assertTrue(shows("NO CHANNEL"))
        } finally {
            System.clearProperty("radio.channel")
        }
    }
}
