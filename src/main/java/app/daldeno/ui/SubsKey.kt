package app.daldeno.ui

class SubsKey(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * p1 must be a valid index into items.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
