/*
 * Immutable value holding a single hardware string, with equality by value.
 */
package sh.mapme.mapper.data

data class DeviceInfo(
    val hardware: String,
)
