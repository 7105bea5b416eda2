/*
 * Turns an index into the content type that originalContentType gives for items[index].
 */
package app.daldeno.ui

internal class GroupTabsContentTypeWrapper(val originalContentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = originalContentType(items[index])
}
