package sh.mapme.mapper.ui.device

// Default content type for list items: none.
internal object ItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
