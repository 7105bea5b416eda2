/*
 * Ignores its argument and always returns null, whatever item it gets.
 */
package app.daldeno.ui

private object NullItem2 : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
