package app.daldeno.ui

import kotlin.jvm.internal.Lambda

// Default content type: every item maps to null.
object NoKey : Lambda<Void?>(
    1,
), Function1<Any?, Void?> {
    /**
     * Ignores its argument; every call returns null, whatever item is passed.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }
}
