/*
 * Maps single push-code bytes to enum constants, returning null for any unlisted byte.
 */
package sh.mapme.mapper

enum class PushCode(val value: Byte) {
    ADVERT(0x80.toByte()),
    MSG_WAITING(0x83.toByte()),
    LOG_RX_DATA(0x88.toByte()),
    NEW_ADVERT(0x8A.toByte()),
    DISCOVER_REPLY(0x8E.toByte());

    companion object {
        fun fromByte(value: Byte): PushCode? {
            // Compares signed bytes, so callers must pass the raw byte.
            return entries.firstOrNull { it.value == value }
        }
    }
}
