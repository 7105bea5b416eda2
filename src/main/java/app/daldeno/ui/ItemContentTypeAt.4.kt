/*
 * Turns a content-type function that takes an item into one that takes an index, by reading
 * items[i].
 */
package app.daldeno.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = contentType(items[i])
}
