/*
 * Presents whichever player sits in target as one VideoPlayer. Playback calls are forwarded to it
 * when they are made, while buffer, caption-style and audio-device settings always reach local, so
 * they persist across switches. A collector started in init copies the current delegate's state
 * into out, so observers keep a single stream while the delegate changes. The switch only happens
 * while scope is alive.
 */
package app.daldeno.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

import app.daldeno.engine.Caption
import app.daldeno.engine.Stream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** One [VideoPlayer] the rest of the app talks to, letting the renderer change underneath it.
 *  Playback calls go to the current delegate; device-level settings always go to [local]. */
class SwitchPlayer(val local: VideoPlayer, scope: CoroutineScope) : VideoPlayer {
    /**
     * Assigning a new player here redirects later calls, the rendered view and the mirrored state.
     */
    val target = MutableStateFlow(local)
    private val current get() = target.value

    /**
     * Seeded with local's state so readers have a value before the collector first runs.
     */
    private val out = MutableStateFlow(local.state.value)
    override val state: StateFlow<PlayerState> = out
    /**
     * collectLatest cancels the old player's state collection on each switch, so only the current
     * delegate writes to out.
     */
    init { scope.launch { target.collectLatest { p -> p.state.collect { out.value = it } } } }

    /**
     * Read as Compose state, so a switch recomposes with the new delegate's View.
     */
    @Composable override fun View(modifier: Modifier) { target.collectAsState().value.View(modifier) }

    override fun load(s: Stream, o: PlayOptions) = current.load(s, o)
    override fun play() = current.play()
    override fun pause() = current.pause()
    override fun seekTo(ms: Long) = current.seekTo(ms)
    override fun setSpeed(x: Float) = current.setSpeed(x)
    override fun setHeight(h: Int) = current.setHeight(h)
    override fun setCaptions(c: Caption?, translateTo: String?) = current.setCaptions(c, translateTo)
    override fun setAudioTrack(lang: String) = current.setAudioTrack(lang)
    override fun setLoop(on: Boolean) = current.setLoop(on)
    override fun setReadAhead(readAhead: Boolean) = local.setReadAhead(readAhead)
    override val memoryLimit: Boolean get() = local.memoryLimit
    override fun setBufferMb(mb: Int) = local.setBufferMb(mb)
    override fun setCaptionStyle(size: Int, bg: Int, pos: Int) = local.setCaptionStyle(size, bg, pos)
    override fun audioDevices() = local.audioDevices()
    override fun setAudioDevice(name: String) = local.setAudioDevice(name)
    // Not forwarded to a delegate; the interface default applies.
    override fun setZoom(zoom: Boolean) { super.setZoom(zoom) }
    override suspend fun frame() = current.frame()
    override fun stop() = current.stop()
    override val hasVolume: Boolean get() = current.hasVolume
    override fun setVolume(v: Float) = current.setVolume(v)
    override fun setMuted(on: Boolean) = current.setMuted(on)
}

// The controls set these as plain properties; they read back what the player reports.
var SwitchPlayer.volume: Float get() = state.value.volume; set(v) = setVolume(v)
/**
 * Getters read the mirrored state, so they show what the current delegate last reported.
 */
var SwitchPlayer.muted: Boolean get() = state.value.muted; set(on) = setMuted(on)
var SwitchPlayer.height: Int get() = state.value.height; set(h) = setHeight(h)
