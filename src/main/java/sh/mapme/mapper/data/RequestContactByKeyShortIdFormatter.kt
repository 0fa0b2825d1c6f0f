/*
 * Produces two lowercase hex digits for one byte: 1 gives "01" and -1 gives "ff".
 */
package sh.mapme.mapper.data

private object RequestContactByKeyShortIdFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
