package app.daldeno.ui

// Default content type for list items: none.
object SubsNoContentType : (Any?) -> Nothing? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
