/*
 * Turns a content-type function over strings into a lookup by index into items.
 */
package app.daldeno.ui

class SearchItemsContentType(
    private val contentType: Function1<String, Any?>,
    private val items: List<String>,
) : Function1<@ParameterName(name = "index") Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
