/*
 * Turns an index into the key originalKey gives for items[index]; an out-of-range index throws.
 */
package app.daldeno.ui

internal class LibraryKeyWrapper(val originalKey: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = originalKey(items[index])
}
