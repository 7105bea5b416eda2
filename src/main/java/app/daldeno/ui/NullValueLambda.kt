/*
 * Function that ignores its argument and always returns null.
 */
package app.daldeno.ui

object NullValueLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
