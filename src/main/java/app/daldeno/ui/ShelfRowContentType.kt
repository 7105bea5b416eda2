package app.daldeno.ui

import app.daldeno.engine.Item

private class ShelfRowContentType(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : Function1<Int, Any?> {
    /**
     * p1 must index items; a null content type is returned unchanged.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
