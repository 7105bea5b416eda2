/*
 * Maps a lazy-shelf index to the content type of the item at that index.
 */
package app.daldeno.ui

private class CardShelfContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
