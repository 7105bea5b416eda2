/*
 * Reports a null content type for every grid index, so all items share one type.
 */
package app.daldeno.ui

import app.daldeno.engine.Item

internal class ItemsIndexedContentType(private val items: List<Item>) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
