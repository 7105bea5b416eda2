/*
 * Always returns null for any Int index; Nothing? suits any nullable target.
 */
package app.daldeno.ui

internal object CommentsNoContentType : (Int) -> Nothing? {
    override operator fun invoke(it: Int): Nothing? = null
}
