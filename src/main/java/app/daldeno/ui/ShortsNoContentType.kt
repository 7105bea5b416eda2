/*
 * Content-type function that returns null for every item, whatever it is.
 */
package app.daldeno.ui

object ShortsNoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
