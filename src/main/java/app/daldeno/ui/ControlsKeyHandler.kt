package app.daldeno.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * D-pad/Back routing for the in-player control overlay:
 *
 *  - Back while controls are up (and we're playing, settings closed) → handled
 *    here: hide the overlay and eat Back entirely, on the down AND the
 *    matching up event.
 *  - Otherwise Back is not consumed here.
 *  - Any other key down → show controls, bump the poke counter, and still pass
 *    it through, so a D-pad press reveals controls AND acts.
 */
internal class ControlsKeyHandler(
    private val shown: MutableState<Boolean>,
    private val st: State<PlayerState>,
    private val settings: MutableState<Boolean>,
    private val eatBack: MutableState<Boolean>,
    private val poke: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        return if (ev.key == Key.Back) {
            when {
                ev.type == KeyEventType.KeyDown && shown.value &&
                    st.value.playing && !settings.value -> {
                    shown.value = false
                    // Marks this Back press as consumed, so its matching up event is eaten too.
                    eatBack.value = true
                    true
                }

                // Eats only an up event whose down was consumed above. Clearing the flag lets
                // later Back presses pass through.
                ev.type == KeyEventType.KeyUp && eatBack.value -> {
                    eatBack.value = false
                    true
                }

                else -> false
            }
        } else {
            if (ev.type == KeyEventType.KeyDown) {
                shown.value = true
                // Bumps the counter on every non-Back down, even when controls were already shown,
                // so each press is counted.
                poke.intValue++
            }
            false
        }
    }
}
