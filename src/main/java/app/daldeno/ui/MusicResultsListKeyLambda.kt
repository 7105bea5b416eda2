/*
 * Turns a key function of index and item into an index-only lookup.
 */
package app.daldeno.ui

internal class MusicResultsListKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
