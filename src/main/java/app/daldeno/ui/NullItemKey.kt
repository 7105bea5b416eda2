package app.daldeno.ui

/** Default content type for list items: none. */
fun NullItemKey(item: Any?): Nothing? = null

/**
 * Item lambda for the chapter list that yields null for every item.
 */
internal object NullItemKey : (Any) -> Any? { override fun invoke(item: Any): Any? = null }
