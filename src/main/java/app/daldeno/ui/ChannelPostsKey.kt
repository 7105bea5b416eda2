/*
 * Turns a list index into its post's key using the given function.
 */
package app.daldeno.ui

import app.daldeno.engine.Post

internal class ChannelPostsKey(
    private val key: (Post) -> Any?,
    private val items: List<Post>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
