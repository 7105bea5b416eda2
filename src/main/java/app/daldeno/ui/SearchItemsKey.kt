package app.daldeno.ui

class SearchItemsKey(
    private val key: Function1<String, Any>,
    private val items: List<String>,
) : Function1<@ParameterName(name = "index") Int, Any> {
    /**
     * index must index items; out of range throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
