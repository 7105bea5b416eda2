package app.daldeno.ui

/** Index-based key provider for a lazy items call: the key of the item at that index. */
class TvWatchItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must be within items. key must return a non-null value.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
