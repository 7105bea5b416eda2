package app.daldeno.ui

// Item lambda that yields null for every item.
object TvWatchItemsNullKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
