/*
 * Holds one stream's metadata and its format and caption lists, and reduces it to a Video that
 * carries only the fields the two share.
 */
package app.daldeno.engine

/**
 * Only storyboard has a default value, so every other field must be passed when a Stream is built.
 */
data class Stream(
    val id: String,
    val title: String,
    val author: String,
    val channelId: String,
    val lengthSec: Int,
    val views: Long,
    val description: String,
    val keywords: List<String>,
    val live: Boolean,
    val hls: String?,
    val video: List<Format>,
    val audio: List<Format>,
    val captions: List<Caption>,
    val expiresAt: Long,
    val client: String,
    val storyboard: String? = null,
) {
    /**
     * Copies seven fields and drops formats, captions, description, keywords, hls, expiresAt,
     * client and storyboard.
     */
    fun asVideo() = Video(
        id = id,
        title = title,
        author = author,
        channelId = channelId,
        lengthSec = lengthSec,
        views = views,
        live = live,
    )
}
