/*
 * Maps a list index to contentType applied to the item there.
 */
package app.daldeno.ui

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items.get(i))
    }
}
