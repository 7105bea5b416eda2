/*
 * Maps a list index to key applied to the item there.
 */
package app.daldeno.ui

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items.get(i))
    }
}
