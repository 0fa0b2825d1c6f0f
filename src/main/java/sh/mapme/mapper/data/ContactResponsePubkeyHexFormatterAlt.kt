/*
 * Turns a byte into two lowercase hex digits, with a zero pad for small values: 5 gives "05" and
 * -128 gives "80".
 */
package sh.mapme.mapper.data

private object ContactResponsePubkeyHexFormatterAlt : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
