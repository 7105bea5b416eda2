package app.daldeno.ui

/** Content type lookup for the comments list: applies `contentType` to the item at the index. */
class WatchScreenCommentsItemsContentType(
    private val contentType: (kotlin.Any?) -> kotlin.Any?,
    private val items: List<kotlin.Any?>,
) : Function1<kotlin.Int, kotlin.Any?> {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: kotlin.Int): kotlin.Any? = contentType(items[index])
}
