// The start: runs MainActivity under Robolectric (standing in for the phone) with the radio and server
// stand-ins, gives a GPS fix (-Dlat, -Dlon; -Dgps=false gives none), then taps each label of -Dtap=A,B,…
// in order. After each step it prints the screen's text and, with native graphics, writes target/start-N.png.
package sh.mapme.mapper

import android.Manifest
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Runs the main looper for about a second, so that server answers and radio replies arrive. */
fun settle() = repeat(20) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(50)
}

/** The stand-ins, the permissions a user would grant, and MainActivity. */
fun launchApp(): ActivityScenario<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    ServerStub.start()
    RadioStub.install(app)
    return ActivityScenario.launch(MainActivity::class.java)
}

fun giveFix(lat: Double = START_LAT, lon: Double = START_LON) {
    val locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon })
}

const val START_LAT = 52.5219
const val START_LON = 13.4132

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val scenario = launchApp()
        if (System.getProperty("gps") != "false") {
            giveFix(System.getProperty("lat")?.toDouble() ?: START_LAT, System.getProperty("lon")?.toDouble() ?: START_LON)
        }
        val taps = System.getProperty("tap")?.split(',').orEmpty()
        for (step in 0..taps.size) {
            if (step > 0) compose.onAllNodesWithText(taps[step - 1]).onFirst().performClick()
            settle()
            println("--- step $step${if (step > 0) ": " + taps[step - 1] else ""}\n" + compose.onRoot().printToString())
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
                File("target/start-$step.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
