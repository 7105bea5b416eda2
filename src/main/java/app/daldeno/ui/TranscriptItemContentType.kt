/*
 * Adapts a function of an item into a lookup by index into the fixed items list.
 */
package app.daldeno.ui

private class TranscriptItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
