package app.daldeno.ui

/**
 * Item lambda for the chapter list that yields null for every item.
 */
internal object NullItemKey : (Any) -> Any? { override fun invoke(p1: Any): Any? = null }
