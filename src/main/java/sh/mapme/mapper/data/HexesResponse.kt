/*
 * Wraps the ServerHex list that Gson reads from the JSON key "hexes".
 */
package sh.mapme.mapper.data

import com.google.gson.annotations.SerializedName

data class HexesResponse(
    @SerializedName("hexes") val hexes: List<ServerHex>? = null,
)
