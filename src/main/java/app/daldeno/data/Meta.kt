/*
 * Holds serializable video details, where only id is required since the other fields have
 * defaults, and converts them into the engine's Video.
 */
package app.daldeno.data

import app.daldeno.engine.Video
import kotlinx.serialization.Serializable

@Serializable
data class Meta(
    val id: String,
    val title: String = "",
    val author: String = "",
    val authorId: String = "",
    val len: Int = 0,
    val published: Long = 0,
    val views: Long = 0,
    val live: Boolean = false,
    val at: Long = 0,
) {
    /**
     * Copies every field except at, passing authorId as channelId, len as lengthSec and published
     * as publishedAt.
     */
    fun video() = Video(
        id = id,
        title = title,
        author = author,
        channelId = authorId,
        lengthSec = len,
        views = views,
        publishedAt = published,
        live = live,
    )
}
