/*
 * Renders one byte as two lowercase hex characters, zero-padded: 15 gives "0f" and -16 gives "f0".
 */
package sh.mapme.mapper.data

private object ParseSelfInfoRawPubkeyHexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
