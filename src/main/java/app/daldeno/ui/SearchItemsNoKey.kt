/*
 * A key function that ignores its item and always returns null.
 */
package app.daldeno.ui

object SearchItemsNoKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
