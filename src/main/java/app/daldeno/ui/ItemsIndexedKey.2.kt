package app.daldeno.ui

/** Stable key for an item index — used to preserve item identity across list changes. */
internal class ItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws for an index outside items; the key sees the item at that index.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
