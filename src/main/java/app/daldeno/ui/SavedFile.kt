/*
 * Holds metadata for one saved media stream as a kotlinx-serializable record.
 */
package app.daldeno.ui

import kotlinx.serialization.Serializable

/**
 * Decoding requires only itag, mime, codecs and file; other absent fields take their defaults,
 * such as channels becoming 2.
 */
@Serializable
data class SavedFile(
    val itag: Int,
    val mime: String,
    val codecs: String,
    val width: Int = 0,
    val height: Int = 0,
    val fps: Int = 0,
    val bitrate: Int = 0,
    val size: Long = 0,
    val init: List<Long>? = null,
    val index: List<Long>? = null,
    val sampleRate: Int = 0,          // audio
    val channels: Int = 2,            // audio
    val file: String,
)
