/*
 * Serializable record of a saved video, paired with separate video and audio files, which converts
 * back to an engine Video.
 */
package app.daldeno.ui

import app.daldeno.engine.Video
import kotlinx.serialization.Serializable

@Serializable
data class SavedVideo(
    val id: String,
    val title: String,
    val author: String = "",
    val channelId: String = "",
    val lengthSec: Int = 0,
    val video: SavedFile,
    val audio: SavedFile,
    val at: Long = 0,
    val audioName: String = "",
    val caption: SavedCaption? = null,
) {
    /**
     * Recomputed on every access as the sum of both files' sizes.
     */
    val size get() = video.size + audio.size
    /**
     * Keeps only the five descriptive fields, dropping the files, the timestamp, the audio name
     * and the caption.
     */
    fun asVideo() = Video(id, title, author, channelId, lengthSec)
}
