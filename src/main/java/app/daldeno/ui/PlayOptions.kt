/*
 * Groups playback settings into one immutable value with a default for each, so callers pass only
 * what differs and can derive variants through the generated copy method.
 */
package app.daldeno.ui

import app.daldeno.engine.Caption

/**
 * By default, playback starts at 0 ms with autoplay, speed 1 and volume 1, a height limit of 1080,
 * and looping, audio-only and boost off.
 */
data class PlayOptions(
    val startMs: Long = 0,
    val maxHeight: Int = 1080,
    val autoplay: Boolean = true,
    val speed: Float = 1f,
    val captions: Caption? = null,
    val captionLang: String? = null,
    val standbyCaption: Caption? = null,
    val standbyTranslate: String? = null,
    val loop: Boolean = false,
    val volume: Float = 1f,
    val audioOnly: Boolean = false,
    val codec: String = "",
    val title: String = "",
    val artist: String = "",
    val artwork: String = "",
    val audioBoost: Boolean = false,
)
