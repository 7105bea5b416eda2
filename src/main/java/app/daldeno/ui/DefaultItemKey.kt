/*
 * Maps every item to a null key; Void? permits no other value.
 */
package app.daldeno.ui

private object DefaultItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? { return null }
}
