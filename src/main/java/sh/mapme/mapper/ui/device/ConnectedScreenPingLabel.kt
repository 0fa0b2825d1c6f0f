/*
 * Chooses the label text shown in a row from whether the coverage channel is ready, whether an H3
 * cell is known, and the remaining ping cooldown in seconds.
 */
package sh.mapme.mapper.ui.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun RowScope.ConnectedScreenPingLabel(
    currentH3: String?,
    coverageChannelReady: State<Boolean>,
    pingCooldown: MutableState<Int>,
) {
    // Order sets priority: a missing channel wins over missing GPS, and a cooldown of zero or less
    // falls through to the ready label.
    when {
        !coverageChannelReady.value -> Text("NO CHANNEL")
        currentH3 == null -> Text("NO GPS")
        pingCooldown.value > 0 -> Text("PING (${pingCooldown.value}s)")
        else -> Text("PING H3")
    }
}
