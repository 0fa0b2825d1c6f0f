/*
 * Declares the server's three GET endpoints as suspend calls through Retrofit, with JSON parsed by
 * Gson.
 */
package sh.mapme.mapper.data

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

data class ServerHex(val h3: String, val lat: Double, val lon: Double, val rssi: Int?)

interface ServerApi {
    @GET("hexes") suspend fun hexes(): HexesResponse
    @GET("ghosts") suspend fun ghosts(): List<Ghost>
    @GET("leaderboard") suspend fun leaderboard(): List<GameFeedEntry>

    companion object {
        // The system property overrides the base URL, and it must end in a slash because Retrofit
        // rejects a base URL without one.
        fun create(): ServerApi = Retrofit.Builder()
            .baseUrl(System.getProperty("mapme.server") ?: "https://mapme.sh/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ServerApi::class.java)
    }
}
