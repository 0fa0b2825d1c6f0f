// The start: MainActivity under Robolectric (the phone's stand-in) with the radio and server stand-ins, a GPS fix
// (-Dlat, -Dlon; -Dgps=false: none), then a tap on each label of -Dtap=A,B,…; after each step the screen's text,
// and with native graphics target/start-N.png.
package sh.mapme.mapper

import android.Manifest.permission.*
import android.app.Application
import android.graphics.Bitmap
import android.location.*
import android.os.*
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** About a second of the main looper, for server answers and radio replies. */
fun settle() = repeat(20) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(50)
}

/** The stand-ins and the permissions a user would grant. */
fun installStandIns(): Application {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
    ServerStub.start()
    RadioStub.install(app)
    return app
}

/** Robolectric keeps lifecycle's static view model factory, with the previous test's application. */
fun launchApp(): ActivityScenario<MainActivity> {
    installStandIns()
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java)
}

fun giveFix(lat: Double = START_LAT, lon: Double = START_LON) {
    val locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon })
    settle()
}

const val START_LAT = 52.5219
const val START_LON = 13.4132

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val scenario = launchApp()
        if (System.getProperty("gps") != "false") giveFix(System.getProperty("lat", "$START_LAT").toDouble(), System.getProperty("lon", "$START_LON").toDouble())
        (listOf(null) + System.getProperty("tap")?.split(',').orEmpty()).forEachIndexed { step, tap ->
            tap?.let { compose.onAllNodes(hasText(it) or hasContentDescription(it)).onFirst().performClick() }
            settle()
            println("--- step $step ${tap.orEmpty()}\n" + compose.onRoot().printToString())
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
                File("target/start-$step.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
