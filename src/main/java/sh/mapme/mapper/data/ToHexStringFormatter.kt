package sh.mapme.mapper.data

private object ToHexStringFormatter : (Byte) -> CharSequence {
    override fun invoke(it: Byte): CharSequence = "%02x".format(it)
}
