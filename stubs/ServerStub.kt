// Stand-in for the game's server: okhttp's MockWebServer on this machine answers each path with the file of
// that name in stubs/server (404 else), and the app is pointed at it through the system property mapme.server.
package sh.mapme.mapper

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File

object ServerStub {
    /** Bodies that replace a file's for one path, such as "/hexes". */
    val overrides = mutableMapOf<String, String>()

    fun start() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val file = File("stubs/server" + request.path)
                val body = overrides[request.path] ?: file.takeIf { it.isFile }?.readText()
                return body?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
            }
        }
        server.start(0)
        System.setProperty("mapme.server", server.url("/").toString())
    }
}
