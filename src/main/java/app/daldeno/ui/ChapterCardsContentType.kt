/*
 * Turns a list index into a content type by applying contentType to the chapter stored there,
 * passing nulls through.
 */
package app.daldeno.ui

import app.daldeno.engine.Chapter

private class ChapterCardsContentType(
    private val contentType: (Chapter) -> Any?,
    private val items: List<Chapter>
) : (Int) -> Any? {
    override operator fun invoke(it: Int): Any? = contentType.invoke(items[it])
}
