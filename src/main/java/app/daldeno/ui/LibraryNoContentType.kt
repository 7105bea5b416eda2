package app.daldeno.ui

/**
 * Returns null for every item, so no item gets a content type.
 */
internal object LibraryNoContentType : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
