/*
 * Returns null for every item, whatever value it is given.
 */
package app.daldeno.ui

internal object PostCardNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
