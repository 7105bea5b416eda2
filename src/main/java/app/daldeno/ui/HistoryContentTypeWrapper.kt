/*
 * Maps an index to the content type originalContentType returns for items[index].
 */
package app.daldeno.ui

internal class HistoryContentTypeWrapper(val originalContentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = originalContentType(items[index])
}
