/*
 * Models the ghost hunt: a server ghost is caught as an album card when the player sends or hears
 * a packet within the catch radius of it. GhostHunt holds the wild ghosts, the album and the last
 * catch as state flows. The view model feeds it server lists and send or hear positions, and
 * GhostMath supplies distances for the radar and the catch test.
 */
package sh.mapme.mapper.data

import android.location.Location
import kotlinx.coroutines.flow.MutableStateFlow

/** rxOnly ghosts are caught by hearing a packet near them, not by sending. */
enum class GhostKind(val emoji: String, val title: String, val points: Int, val rxOnly: Boolean) {
    SPUK("👻", "Spuk", 10, false),
    POLTERGEIST("💀", "Poltergeist", 25, false),
    FUNKECHO("📻", "Funkecho", 50, true),
}

data class Ghost(val id: Long, val kind: GhostKind, val lat: Double, val lon: Double)

data class AlbumCard(val ghostId: Long, val kind: GhostKind, val points: Int, val caughtAt: Long)

data class GhostDistance(val ghost: Ghost, val distanceM: Double)

/** incoming: offered from the mesh; else an own card offered to it. */
data class Trade(val card: AlbumCard, val incoming: Boolean)

object GhostMath {
    /**
     * Geodesic distance from Location.distanceBetween, in metres, as a Float widened to Double.
     */
    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
        FloatArray(1).also { Location.distanceBetween(lat1, lon1, lat2, lon2, it) }[0].toDouble()

    /**
     * Kinds with no ghost are absent from the map, and an empty list gives an empty map. Every
     * group has at least one ghost, so minBy cannot fail.
     */
    fun nearestByKind(lat: Double, lon: Double, ghosts: List<Ghost>): Map<GhostKind, GhostDistance> =
        ghosts.map { GhostDistance(it, distanceM(lat, lon, it.lat, it.lon)) }
            .groupBy { it.ghost.kind }
            .mapValues { (_, near) -> near.minBy { it.distanceM } }
}

class GhostHunt {
    val ghosts = MutableStateFlow<List<Ghost>>(emptyList())
    val album = MutableStateFlow<List<AlbumCard>>(emptyList())
    val lastCatch = MutableStateFlow<AlbumCard?>(null)

    /** Ghosts already in the album stay caught when the server lists them again. */
    fun setGhosts(list: List<Ghost>) {
        ghosts.value = list.filter { g -> album.value.none { it.ghostId == g.id } }
    }

    fun onTx(lat: Double, lon: Double) = catchNear(lat, lon, rxOnly = false)

    fun onRx(lat: Double, lon: Double) = catchNear(lat, lon, rxOnly = true)

    private fun catchNear(lat: Double, lon: Double, rxOnly: Boolean) {
        // A send catches only kinds that are not rxOnly, and a hear catches only rxOnly kinds. The
        // radius test is inclusive, so a ghost at exactly 250 m is caught.
        val caught = ghosts.value.filter {
            it.kind.rxOnly == rxOnly && GhostMath.distanceM(lat, lon, it.lat, it.lon) <= CATCH_RADIUS_M
        }
        if (caught.isEmpty()) return
        val cards = caught.map { AlbumCard(it.id, it.kind, it.kind.points, System.currentTimeMillis()) }
        // All ghosts caught in one call leave the list and enter the album together. lastCatch is
        // the last one in server list order, so a multiple catch shows a single toast.
        ghosts.value -= caught
        album.value += cards
        lastCatch.value = cards.last()
    }

    companion object {
        const val CATCH_RADIUS_M = 250.0
    }
}
