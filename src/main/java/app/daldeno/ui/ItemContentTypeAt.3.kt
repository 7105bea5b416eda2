/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package app.daldeno.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws from List.get before contentType runs.
     */
    override fun invoke(index: Int): Any? { return contentType(items[index]) }
}
