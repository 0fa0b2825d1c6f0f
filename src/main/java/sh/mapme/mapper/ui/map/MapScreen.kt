/*
 * Draws the loaded coverage hexes as filled hexagons on a dark canvas, coloured by their signal
 * strength, with a white dot at the own position when there is a fix.
 */
package sh.mapme.mapper.ui.map

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.geometry.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.unit.*
import sh.mapme.mapper.MainViewModel
import sh.mapme.mapper.data.*
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Map view: 20 km across the shorter side, centred on the fix (or the first hex without one). */
@Composable
fun MapScreen(vm: MainViewModel) {
    val hexes by vm.hexes.collectAsState()
    val loc by vm.currentLocation.collectAsState()
    Canvas(Modifier.fillMaxSize().background(Color(0xFF111827))) {
        // With neither a fix nor any hex nothing is drawn, which is why lon0 can safely use
        // hexes.first().
        val lat0 = loc?.latitude ?: hexes.firstOrNull()?.lat ?: return@Canvas
        val lon0 = loc?.longitude ?: hexes.first().lon
        // For example, a 1080 px short side gives 0.054 px per metre, so the 1406 m edge is about
        // 76 px.
        val pxPerM = size.minDimension / 20_000f
        val edge = H3_RES7_EDGE_M * pxPerM
        for (hex in hexes) {
            // A flat projection: east offsets shrink by the cosine of the centre latitude, and
            // north is up because screen y grows downwards.
            val c = center + Offset(
                ((hex.lon - lon0) * M_PER_DEG * cos(Math.toRadians(lat0)) * pxPerM).toFloat(),
                ((lat0 - hex.lat) * M_PER_DEG * pxPerM).toFloat(),
            )
            val outline = Path()
            for (i in 0..5) {
                // Corners at 30° plus multiples of 60° give a hexagon with a point at the top and
                // the bottom.
                val a = PI / 3 * i + PI / 6
                val x = c.x + edge * cos(a).toFloat()
                val y = c.y + edge * sin(a).toFloat()
                if (i == 0) outline.moveTo(x, y) else outline.lineTo(x, y)
            }
            outline.close()
            val color = HexColor.fromRssi(hex.rssi)
            // Alpha 0.7 lets overlapping hexes and the background show through.
            drawPath(outline, Color(color.r, color.g, color.b, 0.7f))
        }
        if (loc != null) drawCircle(Color.White, 6.dp.toPx(), center)
    }
}

private const val M_PER_DEG = 111_320.0
private const val H3_RES7_EDGE_M = 1_406f
