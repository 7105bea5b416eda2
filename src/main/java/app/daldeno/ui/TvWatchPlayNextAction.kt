/*
 * Wraps one up-next video as a no-argument click action that passes it, with the shared playback,
 * app and panel state, to play.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.daldeno.engine.Video

/** Plays the given up-next video. */
internal class TvWatchPlayNextAction(
    private val video: Video,
    private val playback: Playback,
    private val app: AppState,
    private val nextOpen: MutableState<Boolean>,
    private val shown: MutableState<Boolean>,
    private val poke: MutableIntState,
    private val want: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        play(playback, app, nextOpen, shown, poke, want, video)
    }
}
