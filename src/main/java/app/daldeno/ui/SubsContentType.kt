package app.daldeno.ui

class SubsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * index must be a valid index into items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
