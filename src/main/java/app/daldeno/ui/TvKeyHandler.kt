/*
 * Turns key-down events into app actions. Escape goes back, and the arrow keys move focus in their
 * own direction. The handler is a function object that returns whether the event was consumed, and
 * any other key returns false.
 */
package app.daldeno.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class TvKeyHandler(
    private val app: AppState,
    private val desktop: Boolean,
    private val focus: FocusManager,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = onKeyEvent(event)

    // Arrow keys move focus only on desktop; elsewhere they are left unconsumed
    private fun onKeyEvent(e: KeyEvent): Boolean {
        // Key-up events are never consumed, so each press is handled only on the way down.
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            // Whatever app.back() returns decides whether Escape counts as consumed.
            Key.Escape -> app.back()
            // Off desktop the && short-circuits, so moveFocus is not called and false is returned.
            Key.DirectionUp -> desktop && focus.moveFocus(FocusDirection.Up)
            Key.DirectionDown -> desktop && focus.moveFocus(FocusDirection.Down)
            Key.DirectionLeft -> desktop && focus.moveFocus(FocusDirection.Left)
            Key.DirectionRight -> desktop && focus.moveFocus(FocusDirection.Right)
            else -> false
        }
    }
}
