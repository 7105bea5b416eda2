/*
 * Turns an item-based key function into an index-based one through items[index].
 */
package app.daldeno.ui

private class SuggestionItemKey(
    private val key: (Any) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
