/*
 * Maps a byte to a two-digit lowercase hex string, with negatives taken as unsigned: -2 gives
 * "fe".
 */
package sh.mapme.mapper.data

private object ParseDiscoverReplyPubkeyHexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
