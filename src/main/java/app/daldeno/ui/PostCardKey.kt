/*
 * Returns the key function's result for the item at an index.
 */
package app.daldeno.ui

internal class PostCardKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
