/*
 * A content-type function that ignores its item and always returns null.
 */
package app.daldeno.ui

object SearchItemsNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
