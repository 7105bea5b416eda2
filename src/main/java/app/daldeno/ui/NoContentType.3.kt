/*
 * Content-type function that ignores its item and always returns null.
 */
package app.daldeno.ui

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
