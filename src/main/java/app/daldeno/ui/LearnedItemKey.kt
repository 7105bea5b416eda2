package app.daldeno.ui

/** Maps a list index to the key of the item at that index. */
class LearnedItemKey(private val key: (Any?) -> Any,
                     private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * The key comes from the item, not the index; an out-of-range index throws.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
