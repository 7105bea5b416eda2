/*
 * A key function that returns null for every item it is given.
 */
package app.daldeno.ui

private object AlwaysNullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
