/*
 * Maps an optional signal-strength reading to one of six fixed colors whose channels are floats
 * between 0 and 1.
 */
package sh.mapme.mapper.data

/**
 * RSSI palette, plus "visited" for hexes without a signal reading.
 */
data class HexColor(val r: Float, val g: Float, val b: Float) {
    companion object {
        val EXCELLENT = HexColor(0.133f, 0.773f, 0.369f)  // #22c55e
        val GOOD      = HexColor(0.518f, 0.800f, 0.086f)  // #84cc16
        val OK        = HexColor(0.918f, 0.702f, 0.031f)  // #eab308
        val WEAK      = HexColor(0.961f, 0.620f, 0.043f)  // #f59e0b
        val MARGINAL  = HexColor(0.420f, 0.447f, 0.498f)  // #6b727f
        val VISITED   = HexColor(0.216f, 0.255f, 0.318f)  // #374151

        /**
         * Bands are tested top down with strict greater-than, so a reading of exactly -80 is GOOD
         * and exactly -125 is MARGINAL; only null yields VISITED.
         */
        fun fromRssi(rssi: Int?): HexColor = when {
            rssi != null && rssi > -80  -> EXCELLENT
            rssi != null && rssi > -100 -> GOOD
            rssi != null && rssi > -115 -> OK
            rssi != null && rssi > -125 -> WEAK
            rssi != null                -> MARGINAL
            else                        -> VISITED
        }
    }
}
