/*
 * Handles D-pad presses on the video surface and reports whether each press was used. Center,
 * Enter and numpad Enter skip the offered segment while playing, and otherwise toggle play through
 * toggle. Left and right call scrubBy with direction -1 or 1, and up and down do nothing but
 * reveal the controls. Each handled key also calls reveal with the shared shown, poke and want
 * state. The scrub direction, time, streak, preview and poke state objects are handed unchanged to
 * scrubBy on every press.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import app.daldeno.engine.Video

/** D-pad keys on the video surface: OK skips the offered segment or plays/pauses, left/right
 * scrub, up/down only reveal the controls. Every handled key reveals the controls. */
internal class TvWatchPlaybackKeys(
    private val playback: Playback,
    private val playerState: State<PlayerState>,
    private val player: SwitchPlayer,
    private val shown: MutableState<Boolean>,
    private val poke: MutableIntState,
    private val want: MutableIntState,
    private val video: Video,
    private val scrubDir: MutableIntState,
    private val scrubAt: MutableLongState,
    private val streak: MutableIntState,
    private val scrub: MutableState<Long?>,
    private val scrubPoke: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up events return false, so they are left unconsumed for other handlers.
        if (e.type != KeyEventType.KeyDown) return false
        when (e.key) {
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                // Skip the current segment when one is offered during playback, otherwise play/pause.
                if (playback.skippable != null && playerState.value.playing) {
                    playback.skipSegment()
                } else {
                    toggle(playback, player, playerState)
                }
                // Reveal runs after either branch, so the controls show whether the press skipped
                // or toggled.
                reveal(shown, poke, want)
                return true
            }
            Key.DirectionLeft -> {
                reveal(shown, poke, want)
                scrubBy(video, playerState, scrubDir, scrubAt, streak, scrub, scrubPoke, -1)
                return true
            }
            Key.DirectionRight -> {
                reveal(shown, poke, want)
                scrubBy(video, playerState, scrubDir, scrubAt, streak, scrub, scrubPoke, 1)
                return true
            }
            // Up and down change nothing else, but the press is still consumed.
            Key.DirectionUp, Key.DirectionDown -> {
                reveal(shown, poke, want)
                return true
            }
            else -> return false
        }
    }
}
