/*
 * Turns an item-based content-type function into an index-based one by reading items[index].
 */
package app.daldeno.ui

private class SuggestionItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
