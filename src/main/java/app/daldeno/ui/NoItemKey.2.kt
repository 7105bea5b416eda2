package app.daldeno.ui

/**
 * Always returns null, whatever item it is given.
 */
private object NoItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
