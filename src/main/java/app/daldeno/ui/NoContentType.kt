package app.daldeno.ui

import kotlin.jvm.internal.Lambda

// Default content type: every item maps to null.
object NoContentType : Lambda<Void?>(
    1,
), Function1<Any?, Void?> {
    /**
     * Every item gets the same null type, so no item is told apart.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }
}
