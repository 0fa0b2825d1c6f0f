/*
 * Shows a 20 dp spinner with a 2 dp stroke while isLoadingHexes is true, and otherwise shows the
 * home drawable tinted with the theme's primary colour and labelled Refresh for accessibility. It
 * draws the same content as the header's refresh button. Because it reads the state's value, it
 * recomposes whenever loading starts or stops.
 */
package sh.mapme.mapper.ui.home

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import sh.mapme.mapper.R

private val HomeScreenRefreshIcon =
    @Composable { isLoadingHexes: State<Boolean> ->
        if (isLoadingHexes.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                painter = painterResource(id = R.drawable.ic_home),
                contentDescription = "Refresh",
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
