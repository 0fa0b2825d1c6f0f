package sh.mapme.mapper.ui.device

// Maps a list index to the key of the item at that position.
internal class ItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException rather than returning a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
