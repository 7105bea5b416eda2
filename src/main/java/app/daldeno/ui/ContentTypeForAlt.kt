package app.daldeno.ui

import kotlin.jvm.internal.Lambda

// Maps a list index to the content type of the item at that index.
class ContentTypeForAlt<T>(
    private val contentType: Function1<T?, Any?>,
    private val items: List<T?>,
) : Lambda<Any?>(
    1,
), Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        // toInt truncates a fractional boxed index, e.g. 2.7 selects items[2].
        return contentType.invoke(items[(index as Number).toInt()])
    }
}
