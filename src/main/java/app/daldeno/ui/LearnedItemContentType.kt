package app.daldeno.ui

/** Maps a list index to the content type of the item at that index. */
class LearnedItemContentType(private val contentType: (Any?) -> Any?,
    private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * The type comes from the item at index; an out-of-range index throws.
     */
    override operator fun invoke(index: Int) = contentType(items[index])
}
