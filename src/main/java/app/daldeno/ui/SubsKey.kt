package app.daldeno.ui

class SubsKey(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * index must be a valid index into items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
