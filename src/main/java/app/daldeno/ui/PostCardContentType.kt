/*
 * Looks up the item at an index and returns its content type.
 */
package app.daldeno.ui

internal class PostCardContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
