/*
 * Content-type function that returns null for every filter pair, ignoring the pair.
 */
package app.daldeno.ui

private object FilterItemNullContentType : (Pair<Int, String>) -> Nothing? {
    override fun invoke(item: Pair<Int, String>): Nothing? = null
}
