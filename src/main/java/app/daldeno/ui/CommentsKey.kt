/*
 * Maps a list index to whatever key computes for the comment at that index.
 */
package app.daldeno.ui

import app.daldeno.engine.Comment

internal class CommentsKey(private val key: (Comment) -> Any, private val items: List<Comment>) : (Int) -> Any {
    override operator fun invoke(it: Int): Any = key.invoke(items[it])
}
