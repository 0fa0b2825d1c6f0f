/*
 * Immutable record for one feed entry: type, what, points, first flag and catch time are always
 * present, while location, name, pubkey and ghostId may each be null.
 */
package sh.mapme.mapper.data

data class GameFeedEntry(
    val type: String,
    val what: String,
    val points: Int,
    val isFirst: Boolean,
    val caughtAt: String,
    val lat: Double?,
    val lon: Double?,
    val name: String?,
    val pubkey: String?,
    val ghostId: Long?,
)
