/*
 * Converts a byte to exactly two lowercase hex digits, so 0 gives "00" and 127 gives "7f".
 */
package sh.mapme.mapper.data

private object ParseSignatureSigHexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
