package app.daldeno.ui

import app.daldeno.engine.Item

private class ShelfRowContentType(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : Function1<Int, Any?> {
    /**
     * index must index items; a null content type is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
