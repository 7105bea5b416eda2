package app.daldeno.ui

// Looks up the content type of the item at an index of the list.
internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must fall inside items; the element, possibly null, is passed to contentType.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
