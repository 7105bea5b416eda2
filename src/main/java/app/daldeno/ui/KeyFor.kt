package app.daldeno.ui

import kotlin.jvm.internal.Lambda

// Maps a list index to the key of the item at that index.
class KeyFor<T>(
    private val key: Function1<T?, Any?>,
    private val items: List<T?>,
) : Lambda<Any?>(
    1,
), Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        // Index arrives boxed; non-Number throws ClassCastException, out-of-range throws
        // IndexOutOfBoundsException.
        return key.invoke(items[(index as Number).toInt()])
    }
}
