package app.daldeno.ui

class SearchItemsKey(
    private val key: Function1<String, Any>,
    private val items: List<String>,
) : Function1<@ParameterName(name = "index") Int, Any> {
    /**
     * p1 must index items; out of range throws IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
