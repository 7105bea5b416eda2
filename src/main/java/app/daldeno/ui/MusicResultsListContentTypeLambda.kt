/*
 * Gives every index a null content type; an out-of-range index still throws.
 */
package app.daldeno.ui

internal class MusicResultsListContentTypeLambda(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
