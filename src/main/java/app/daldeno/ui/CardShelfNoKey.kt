/*
 * Key function that gives every card shelf item a null key.
 */
package app.daldeno.ui

private object CardShelfNoKey : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
