/*
 * Maps a list index i to key(items[i]) for index-based key lookups.
 */
package app.daldeno.ui

private class ItemKey2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
