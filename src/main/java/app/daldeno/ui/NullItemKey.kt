package app.daldeno.ui

/** Default content type for list items: none. */
fun NullItemKey(item: Any?): Nothing? = null
