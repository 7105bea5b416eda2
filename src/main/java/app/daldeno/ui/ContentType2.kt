/*
 * Maps a list index i to contentType(items[i]) for index-based lookups.
 */
package app.daldeno.ui

private class ContentType2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
