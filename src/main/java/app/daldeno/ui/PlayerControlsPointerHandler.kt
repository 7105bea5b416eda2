/*
 * Builds a pointer-input handler that shows player controls when a mouse moves and hides them when
 * the pointer leaves during playback. For touch input the handler does nothing. Otherwise it loops
 * forever inside awaitPointerEventScope, writing the shared shown flag and poke counter and
 * reading the playing and settings states. Each counted move increments the poke counter, so its
 * value changes on every reveal, even when the controls are already shown. The small zoom
 * accessors read and write a zoom flag that the other zoom helpers share.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.geometry.Offset

internal fun isZoom(zoom: MutableState<Boolean>): Boolean = zoom.value

internal fun setZoom(zoom: MutableState<Boolean>, value: Boolean) { zoom.value = value }

private fun isPlayingNow(playingNow: androidx.compose.runtime.State<Boolean>): Boolean = playingNow.value

private fun isSettingsNow(settingsNow: androidx.compose.runtime.State<Boolean>): Boolean = settingsNow.value

private fun setShown(shown: MutableState<Boolean>, value: Boolean) { shown.value = value }

private fun pokeCount(poke: androidx.compose.runtime.MutableIntState): Int = poke.intValue

private fun setPoke(poke: androidx.compose.runtime.MutableIntState, value: Int) { poke.intValue = value }

// Shows the controls when the pointer moves more than 3px; hides them when it leaves the area during playback.
private suspend fun AwaitPointerEventScope.trackPointer(
    shown: MutableState<Boolean>,
    poke: androidx.compose.runtime.MutableIntState,
    playingNow: androidx.compose.runtime.State<Boolean>,
    settingsNow: androidx.compose.runtime.State<Boolean>,
) {
    // Null until an event carries a position, and reset after the pointer leaves, so the next Move
    // or Enter always counts as movement.
    var lastPos: Offset? = null
    while (true) {
        val ev = awaitPointerEvent()
        val pos = ev.changes.firstOrNull()?.position
        when (ev.type) {
            PointerEventType.Move, PointerEventType.Enter -> {
                // A missing position on either side counts as movement. For example, going from
                // (10,10) to (12,12) covers about 2.8 px, which is not over 3, so nothing changes.
                val moved = (pos == null) || (lastPos == null) ||
                    (pos - lastPos!!).getDistance() > 3f
                pos?.let { lastPos = it }
                // Poke goes up on every counted move, whether or not the controls were already
                // shown.
                if (moved) { setShown(shown, true); setPoke(poke, pokeCount(poke) + 1) }
            }
            PointerEventType.Exit -> {
                // A null position, or one outside 0 until width or height, counts as leaving. An
                // Exit reported inside the bounds is ignored and keeps lastPos.
                val outside = pos == null ||
                    pos.x < 0f || pos.y < 0f || pos.x >= size.width || pos.y >= size.height
                if (outside) {
                    // Controls stay visible while playback is paused or while settings are open.
                    if (isPlayingNow(playingNow) && !isSettingsNow(settingsNow)) {
                        setShown(shown, false)
                    }
                    // Cleared even when the controls stay shown, so re-entry is always treated as
                    // movement.
                    lastPos = null
                }
            }
            else -> Unit
        }
    }
}

internal fun playerControlsPointerHandler(
    touch: Boolean,
    shown: MutableState<Boolean>,
    poke: androidx.compose.runtime.MutableIntState,
    playingNow: androidx.compose.runtime.State<Boolean>,
    settingsNow: androidx.compose.runtime.State<Boolean>,
): PointerInputEventHandler = PointerInputEventHandler handler@{
    // Touch input returns at once and installs no pointer tracking at all.
    if (touch) return@handler
    awaitPointerEventScope { trackPointer(shown, poke, playingNow, settingsNow) }
}
