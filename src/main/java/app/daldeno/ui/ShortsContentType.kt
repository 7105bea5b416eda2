package app.daldeno.ui

/**
 * Turns a list position into that item's content type. index must index items.
 */
class ShortsContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
