package app.daldeno.ui

/**
 * Returns null for every item, so no item gets its own key.
 */
internal object LibraryDefaultKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
