/*
 * Maps a lazy-shelf index to the key computed from the item at that index.
 */
package app.daldeno.ui

private class CardShelfItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
