@file:JvmName("BleManagerKt")

package sh.mapme.mapper.data

/**
 * An empty array yields "", and the output is always twice the array size in length.
 */
fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }
/**
 * A negative byte prints its unsigned value, e.g. -1 gives "ff".
 */
fun Byte.toHexString(): String = "%02x".format(this)
