package app.daldeno.ui

/**
 * Turns a list position into that item's content type. p1 must index items.
 */
class ShortsContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
