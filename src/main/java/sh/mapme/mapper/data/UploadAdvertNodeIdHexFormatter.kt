/*
 * Formats a byte as a zero-padded, lowercase, two-digit hex string: 9 gives "09" and -96 gives
 * "a0".
 */
package sh.mapme.mapper.data

private object UploadAdvertNodeIdHexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
