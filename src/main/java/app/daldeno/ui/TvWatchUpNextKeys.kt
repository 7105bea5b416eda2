/*
 * Opens the up-next row on a D-pad down press, consuming that press only when the row is closed
 * and has videos.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import app.daldeno.engine.Video

/** D-pad down opens the up-next row when there are up-next videos and it is not open yet. */
internal class TvWatchUpNextKeys(
    private val upNext: List<Video>,
    private val nextOpen: MutableState<Boolean>,
    private val want: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // All four conditions must hold; with an empty list or an already open row, the press
        // returns false and passes on.
        return if (e.type == KeyEventType.KeyDown && e.key == Key.DirectionDown
            && upNext.isNotEmpty() && !nextOpen.value
        ) {
            nextOpen.value = true
            want.intValue = 3
            true
        } else {
            false
        }
    }
}
