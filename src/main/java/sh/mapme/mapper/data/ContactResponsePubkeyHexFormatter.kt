/*
 * Formats one byte as exactly two lowercase hex digits, so 10 gives "0a" and -1 gives "ff".
 */
package sh.mapme.mapper.data

private object ContactResponsePubkeyHexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
