/*
 * Function object that returns null for any item it is given.
 */
package app.daldeno.ui

private object NoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
