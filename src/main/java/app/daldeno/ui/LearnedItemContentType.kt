package app.daldeno.ui

/** Maps a list index to the content type of the item at that index. */
class LearnedItemContentType(private val contentType: (Any?) -> Any?,
    private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * The type comes from the item at p1; an out-of-range index throws.
     */
    override operator fun invoke(p1: Int) = contentType(items[p1])
}
