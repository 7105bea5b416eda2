/*
 * Maps a list index to the key computed for that item.
 */
package app.daldeno.ui

class KeyOfItem(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
