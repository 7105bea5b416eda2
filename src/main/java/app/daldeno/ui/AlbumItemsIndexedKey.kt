/*
 * Turns an index-and-item key function into a key lookup by index alone.
 */
package app.daldeno.ui

internal class AlbumItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
