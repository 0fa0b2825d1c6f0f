package sh.mapme.mapper.ui.device

// Maps a list index to the content type of the item at that position.
internal class ItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * The result may be null; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
