/*
 * Ignores its argument and always returns null, for any item.
 */
package app.daldeno.ui

internal object ChannelPostsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
