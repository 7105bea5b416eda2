package app.daldeno.ui

/** Sibling of [TvWatchItemsKey] for the same items call: the content type of the item at that
 * index. */
class TvWatchItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items. A null content type is allowed here.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
