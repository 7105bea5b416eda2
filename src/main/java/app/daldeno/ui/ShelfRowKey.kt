package app.daldeno.ui

import app.daldeno.engine.Item

private class ShelfRowKey(
    private val key: (Item) -> Any,
    private val items: List<Item>,
) : Function1<Int, Any> {
    /**
     * index must be a valid position in items; its item supplies the key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
