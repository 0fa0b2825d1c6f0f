/*
 * Gives each byte as two lowercase hex digits, so 171 wrapped to -85 gives "ab".
 */
package sh.mapme.mapper.data

private object ToHexStringFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
