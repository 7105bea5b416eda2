package app.daldeno.ui

// Item lambda that yields null for every item.
object TvWatchItemsNoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
