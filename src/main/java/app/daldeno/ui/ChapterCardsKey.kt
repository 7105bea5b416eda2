/*
 * Turns a list index into a key by applying key to the chapter at that index.
 */
package app.daldeno.ui

import app.daldeno.engine.Chapter

internal class ChapterCardsKey(
    private val key: (Chapter) -> Any,
    private val items: List<Chapter>
) : (Int) -> Any {
    override operator fun invoke(it: Int): Any = key.invoke(items[it])
}
