/*
 * Gives every album row the null content type; an out-of-range index still throws.
 */
package app.daldeno.ui

internal class AlbumItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
