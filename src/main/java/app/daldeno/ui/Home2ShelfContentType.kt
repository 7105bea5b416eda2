/*
 * Turns a content-type function that takes an item into one that takes an index, by reading
 * items[index].
 */
package app.daldeno.ui

private class Home2ShelfContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : kotlin.jvm.functions.Function1<Int, Any?> {

    override fun invoke(index: Int) = contentType(items[index])
}
