package app.daldeno.ui

/**
 * A single shared instance that returns null for any item.
 */
private object NoItemKey : (Any?) -> Nothing? {
    // Default content type: none for every item.
    override fun invoke(item: Any?): Nothing? = null
}
