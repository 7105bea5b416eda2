package app.daldeno.ui

import app.daldeno.engine.Caption

// The player's state as shown by the UI.
data class PlayerState(
    val videoId: String? = null,
    val playing: Boolean = false,
    val buffering: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val bufferedMs: Long = 0,
    val ended: Boolean = false,
    val error: String? = null,
    // The heights the stream offers.
    val heights: List<Int> = emptyList(),
    // The height chosen as the quality to use.
    val height: Int = 0,
    val speed: Float = 1f,
    val captions: Caption? = null,
    val captionsTranslated: String? = null,
    // The audio tracks and which one is sounding.
    val audioTracks: List<Pair<String, String>> = emptyList(),
    val audioTrack: String? = null,
    val volume: Float = 1f,
    val muted: Boolean = false,
    val soundIssue: String? = null,
    // The height the decoder actually produced; 0 while unknown.
    val renderedHeight: Int = 0,
)
