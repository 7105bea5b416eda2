package app.daldeno.ui

/**
 * Turns a list position into the key of the item at that position. index must index items.
 */
class ShortsItemKey(private val key: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
