/*
 * Makes a seek callback that passes dir times 10 to controlsSeekBy; -1 gives -10.
 */
package app.daldeno.ui

import androidx.compose.runtime.State

internal fun seekByFn(player: SwitchPlayer, st: State<PlayerState>): (Int) -> Unit = { dir -> controlsSeekBy(player, st, dir * 10) }
