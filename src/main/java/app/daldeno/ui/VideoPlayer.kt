package app.daldeno.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap

import app.daldeno.engine.Caption
import app.daldeno.engine.Stream

import kotlinx.coroutines.flow.StateFlow

/**
 * The player surface. Each backend implements this; the UI only ever talks
 * to the interface.
 */
interface VideoPlayer {
    /**
     * A StateFlow always holds a current value, so collectors get one at once.
     */
    val state: StateFlow<PlayerState>

    /** Load a stream into the player. */
    fun load(s: Stream, o: PlayOptions)

    /**
     * The members from here to setCaptions have no default body, so every backend must implement
     * them.
     */
    fun play()
    fun pause()
    fun stop()
    fun seekTo(ms: Long)
    fun setSpeed(x: Float)
    fun setVolume(v: Float) {} // no-op by default
    fun setHeight(h: Int)
    fun setMuted(on: Boolean) {} // no-op by default
    fun setLoop(on: Boolean)
    fun setCaptions(c: Caption?, translateTo: String?)
    /**
     * Also a no-op by default.
     */
    fun setCaptionStyle(size: Int, bg: Int, pos: Int) {}

    /** The backend's read-ahead buffer size, in MB. No-op by default. */
    fun setBufferMb(mb: Int) {}

    /** Whether [setBufferMb] has an effect on this backend. */
    val memoryLimit: Boolean get() = false

    /** Turns automatic read-ahead on or off. No-op by default. */
    fun setReadAhead(on: Boolean) {}

    /** Selects the audio track by language. No-op by default. */
    fun setAudioTrack(lang: String) {}

    /** Fill the frame, cropping the overflow. No-op by default. */
    fun setZoom(on: Boolean) {}

    /**
     * False by default, matching the no-op default of setVolume.
     */
    val hasVolume: Boolean get() = false

    /** Available audio output devices as pairs; empty by default. */
    fun audioDevices(): List<Pair<String, String>> = emptyList()
    /**
     * The default ignores the name, so switching devices does nothing unless overridden.
     */
    fun setAudioDevice(name: String) {}

    /** Grab the current video frame; null where the backend can't. */
    suspend fun frame(): ImageBitmap? = null

    /** Draw the video into the given modifier's box. */
    @Composable
    fun View(modifier: Modifier)
}
