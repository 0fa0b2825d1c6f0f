/*
 * Draws the home screen header: a top spacer, then a row with the mesh logo, the title and a
 * refresh button, then a tagline and a bottom spacer. Pressing the button asks the view model to
 * refresh live mappers and then the leaderboard. While isLoadingHexes is true, a small spinner
 * replaces the button's icon. The button is still enabled while loading, so a second press sends
 * another pair of refresh requests.
 */
package sh.mapme.mapper.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import sh.mapme.mapper.MainViewModel
import sh.mapme.mapper.R

/**
 * The spacers, row and tagline are emitted with no wrapping layout, so the caller's Column or list
 * scope decides how they stack.
 */
internal val HomeScreenHeaderItem =
    @Composable { viewModel: MainViewModel, isLoadingHexes: State<Boolean> ->
        Spacer(modifier = Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Mesh Icon
            Icon(
                painter = painterResource(id = R.drawable.ic_logo_mesh),
                contentDescription = "Logo",
                modifier = Modifier.size(60.dp),
                tint = Color.Unspecified
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                "MAPME.SH",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 28.sp,
                fontWeight = FontWeight.Light,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 2.sp
            )
            // The weighted spacer takes all the width left over, which pushes the refresh button
            // to the right edge and leaves the Center arrangement no free space to spread.
            Spacer(modifier = Modifier.weight(1f))
            IconButton(
                onClick = { viewModel.refreshLiveMappers(); viewModel.refreshLeaderboard() }
            ) {
                // Reading the state's value here recomposes only the button's content when loading
                // starts or stops.
                if (isLoadingHexes.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    // The logo uses Color.Unspecified to keep the drawable's own colours, while
                    // this icon takes the theme's primary colour.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_home),
                        contentDescription = "Refresh",
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
        Text(
            "Mappen. Jagen. Sammeln.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Spacer(modifier = Modifier.height(8.dp))
    }
