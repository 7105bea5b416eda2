/*
 * Turns remote key presses on the player surface into a boolean key handler. Each event is tried
 * against playerSpeedChar with its typed code point, then against controlsRemote with the shared
 * player state, and the handler returns true when either call does.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

/** Remote-key handler for the player surface. */
internal class RemoteKeyHandler(
     val fullscreen: Boolean,
     val app: AppState,
     val player: SwitchPlayer,
     val st: State<PlayerState>,
     val jump: MutableState<Pair<Int, Int>?>,
     val jumpTick: MutableIntState,
     val toBar: MutableState<Boolean>,
     val shown: MutableState<Boolean>,
     val poke: MutableIntState,
) : (KeyEvent) -> Boolean {
     /**
      * The || short-circuits, so controlsRemote never runs when playerSpeedChar returns true.
      */
     override fun invoke(e: KeyEvent): Boolean =
             // only key-down events are forwarded to the remote handler
             e.type == KeyEventType.KeyDown && (playerSpeedChar(app, e.utf16CodePoint) || controlsRemote(
                     fullscreen, app, player, st, jump, jumpTick, toBar, shown, poke, e.key,
             ))
}
