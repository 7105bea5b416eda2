/*
 * Returns null for any Int; the Nothing? type fits any nullable result slot.
 */
package app.daldeno.ui

internal object ChapterCardsNoContentType : (Int) -> Nothing? {
    override operator fun invoke(it: Int): Nothing? = null
}
