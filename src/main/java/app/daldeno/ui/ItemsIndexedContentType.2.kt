package app.daldeno.ui

/** Content type for an item index — used to reuse items of the same content type. */
internal class ItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Every index yields null, so all rows share one content type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
