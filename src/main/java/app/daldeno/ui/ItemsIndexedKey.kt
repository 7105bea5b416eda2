/*
 * Adapts an index-and-item key function to the grid's index-only key callback by looking up the
 * item.
 */
package app.daldeno.ui

import app.daldeno.engine.Item

internal class ItemsIndexedKey(
    private val key: (Int, Item) -> Any,
    private val items: List<Item>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
