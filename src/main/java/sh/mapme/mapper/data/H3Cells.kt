package sh.mapme.mapper.data

/** Thin wrapper around the uber h3 API surface. */
interface H3Cells {
    /**
     * Resolution 7 shortcut; implementers supply only cellOf, so h7Of always delegates to it.
     */
    fun cellOf(lat: Double, lon: Double, res: Int): String
    fun h7Of(lat: Double, lon: Double): String = cellOf(lat, lon, 7)
}
