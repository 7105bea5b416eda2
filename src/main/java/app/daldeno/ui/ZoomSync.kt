/*
 * Pushes the current value of the shared zoom flag to the player.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState

internal fun syncZoom(player: SwitchPlayer, zoom: MutableState<Boolean>) {
    player.setZoom(isZoom(zoom))
}
