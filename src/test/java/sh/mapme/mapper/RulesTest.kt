/*
 * Checks the pure rules: the signal bands by RSSI and the nearest ghost of each kind.
 */
package sh.mapme.mapper

import org.junit.Assert.assertEquals
import org.junit.Test
import sh.mapme.mapper.data.*

class RulesTest {
    @Test fun hexColorBands() {
        // -79 and -80 sit on either side of a band edge, and null maps to VISITED.
        val bands = listOf(-79, -80, -100, -115, -125, null).map { HexColor.fromRssi(it) }
        assertEquals(listOf(HexColor.EXCELLENT, HexColor.GOOD, HexColor.OK, HexColor.WEAK, HexColor.MARGINAL, HexColor.VISITED), bands)
    }

    @Test fun nearestByKindKeepsEachKindAndPicksTheNearest() {
        val ghosts = listOf(
            Ghost(1, GhostKind.SPUK, 52.53, 13.41),
            Ghost(2, GhostKind.SPUK, 52.522, 13.413),
            Ghost(3, GhostKind.FUNKECHO, 52.6, 13.5),
        )
        // Ghost 2 is about 20 m from the point and ghost 1 about 900 m, so SPUK keeps ghost 2;
        // FUNKECHO has only ghost 3.
        val nearest = GhostMath.nearestByKind(52.5219, 13.4132, ghosts)
        assertEquals(mapOf(GhostKind.SPUK to 2L, GhostKind.FUNKECHO to 3L), nearest.mapValues { it.value.ghost.id })
    }
}
