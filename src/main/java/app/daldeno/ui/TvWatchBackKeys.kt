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

/** Back/Escape closes, in this order, the settings sub-page, the settings panel, the up-next row,
 * the scrub preview and the controls during playback. Media keys drive playback and scrubbing,
 * Menu toggles the settings panel and Captions toggles captions. */
internal class TvWatchBackKeys(
    private val settingsPage: MutableState<String>,
    private val playback: Playback,
    private val app: AppState,
    private val settingsOpen: MutableState<Boolean>,
    private val eatBack: MutableState<Boolean>,
    private val want: MutableIntState,
    private val nextOpen: MutableState<Boolean>,
    private val scrub: MutableState<Long?>,
    private val shown: MutableState<Boolean>,
    private val playerState: State<PlayerState>,
    private val poke: MutableIntState,
    private val video: Video,
    private val scrubDir: MutableIntState,
    private val scrubAt: MutableLongState,
    private val streak: MutableIntState,
    private val scrubPoke: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Back and Escape are checked before the key-down filter below, because their key-up must
        // also be seen so it can be swallowed.
        if (e.key == Key.Back || e.key == Key.Escape) {
            // The first matching step wins, so one press closes only the innermost open layer. An
            // empty settingsPage means no sub-page is open.
            if (e.type == KeyEventType.KeyDown && settingsOpen.value && settingsPage.value != "") { settingsPage.value = ""; eatBack.value = true; return true }
            if (e.type == KeyEventType.KeyDown && settingsOpen.value) { settingsOpen.value = false; want.intValue = 2; eatBack.value = true; return true }
            if (e.type == KeyEventType.KeyDown && nextOpen.value) { nextOpen.value = false; want.intValue = 1; eatBack.value = true; return true }
            if (e.type == KeyEventType.KeyDown && scrub.value != null) { scrub.value = null; eatBack.value = true; return true }
            // Controls hide only while playing, not ended and without a playback error. Otherwise
            // the press falls through and returns false.
            if (e.type == KeyEventType.KeyDown && shown.value && playback.error == null && !playerState.value.ended && playerState.value.playing) { shown.value = false; eatBack.value = true; return true }
            // Swallow the key-up that follows a handled Back press.
            if (e.type == KeyEventType.KeyUp && eatBack.value) { eatBack.value = false; return true }
            // When nothing was closed, both the press and its key-up return false and go to outer
            // handling.
            return false
        }
        if (e.type != KeyEventType.KeyDown) return false
        // Every non-Back key-down bumps poke, including keys that end up returning false.
        poke.intValue += 1
        return when (e.key) {
            Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause, Key.MediaNext -> {
                // Play/pause keys reveal only when the controls are hidden. Fast-forward and
                // rewind always call reveal.
                if (!shown.value) reveal(shown, poke, want)
                playerKey(app, e.key)
            }
            Key.MediaFastForward -> { reveal(shown, poke, want); scrubBy(video, playerState, scrubDir, scrubAt, streak, scrub, scrubPoke, 1); true }
            Key.MediaRewind -> { reveal(shown, poke, want); scrubBy(video, playerState, scrubDir, scrubAt, streak, scrub, scrubPoke, -1); true }
            // Menu forces the controls shown whether the settings panel is opening or closing.
            Key.Menu -> { shown.value = true; settingsOpen.value = !settingsOpen.value; true }
            Key.Captions -> { toggleCaptions(app, playerState.value); true }
            else -> false
        }
    }
}
