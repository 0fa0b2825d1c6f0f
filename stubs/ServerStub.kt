// Stand-in for the game's server: okhttp's MockWebServer on this machine answers each path with the file of
// that name in stubs/server (404 else), and the app is pointed at it through the system property mapme.server.
package sh.mapme.mapper

import okhttp3.mockwebserver.*
import java.io.File

object ServerStub {
    /** Bodies in place of a path's file, such as "/hexes" to "{}". */
    val overrides = mutableMapOf<String, String>()

    fun start() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = overrides[request.path] ?: File("stubs/server" + request.path).takeIf { it.isFile }?.readText()
                return body?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
            }
        }
        server.start(0)
        System.setProperty("mapme.server", server.url("/").toString())
    }
}
