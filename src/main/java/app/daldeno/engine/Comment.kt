/*
 * Immutable value for one comment; repliesToken is nullable, while byCreator and pinned default to
 * false.
 */
package app.daldeno.engine

data class Comment(
    val id: String,
    val author: String,
    val avatar: String,
    val text: String,
    val likes: String,
    val replies: Int,
    val published: String,
    val channelId: String,
    val repliesToken: String?,
    val byCreator: Boolean = false,
    val pinned: Boolean = false,
)
