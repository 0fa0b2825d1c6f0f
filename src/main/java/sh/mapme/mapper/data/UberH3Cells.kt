/*
 * Maps a coordinate to its H3 cell address at a given resolution.
 */
package sh.mapme.mapper.data

import com.uber.h3core.H3Core

class UberH3Cells : H3Cells {
    private val h3 = H3Core.newInstance()

    override fun cellOf(lat: Double, lon: Double, res: Int): String = h3.latLngToCellAddress(lat, lon, res)
}
