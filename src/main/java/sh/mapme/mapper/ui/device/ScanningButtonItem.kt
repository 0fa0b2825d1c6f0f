/*
 * Renders a full-width button for a lazy list that starts or stops a scan through the view model.
 * The click action and the label each read the shared scanning state when they run, so both follow
 * its current value.
 */
package sh.mapme.mapper.ui.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sh.mapme.mapper.MainViewModel

internal class ScanningButtonItem(
    private val viewModel: MainViewModel,
    private val isScanning: State<Boolean>
) {

    @Composable
    fun LazyItemScope.Content() {
        Button(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            onClick = ScanningButtonAction(viewModel, isScanning),
            content = ScanningButtonLabel(isScanning)
        )
    }
}

/** Starts a scan, or stops the one running. */
internal class ScanningButtonAction(
    private val viewModel: MainViewModel,
    private val isScanning: State<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The state is read at click time, not at construction, so one action instance keeps
        // toggling correctly. When the value is true, the click calls stopScan.
        if (isScanning.value) viewModel.stopScan() else viewModel.startScan()
    }
}

/**
 * Reading isScanning.value inside the returned lambda lets Compose redraw the label when the state
 * flips.
 */
internal fun ScanningButtonLabel(isScanning: State<Boolean>): @Composable RowScope.() -> Unit = {
    Text(if (isScanning.value) "Scan stoppen" else "Scannen")
}
