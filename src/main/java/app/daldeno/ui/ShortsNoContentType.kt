package app.daldeno.ui

/**
 * Returns null for every item, so all items share one content type.
 */
object ShortsNoContentType : (Any) -> Any? {
    override fun invoke(p1: Any): Any? {
        return null
    }
}
