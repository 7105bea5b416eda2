/*
 * Turns a key function that takes an item into one that takes an index; an index out of range
 * throws.
 */
package app.daldeno.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
