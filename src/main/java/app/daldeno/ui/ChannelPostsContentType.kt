/*
 * Maps a list index to its post's content type through the supplied function.
 */
package app.daldeno.ui

import app.daldeno.engine.Post

internal class ChannelPostsContentType(
    private val contentType: (Post) -> Any?,
    private val items: List<Post>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
