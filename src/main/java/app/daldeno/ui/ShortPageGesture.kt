/*
 * Turns each gesture on a shorts page into an action: a hold plays fast until release, a lone tap
 * toggles play and pause, and a double tap likes the video and drops a heart where the finger
 * landed. Only heartsUntil carries over between gestures, so taps soon after a like add hearts at
 * once.
 */
package app.daldeno.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import app.daldeno.engine.Video

import kotlin.jvm.internal.Ref

/** Taps, double-taps and holds on a shorts page. */
private class ShortPageGesture(
    private val player: SwitchPlayer,
    private val haptic: HapticFeedback,
    private val app: AppState,
    private val v: Video,
    private val full: Video,
    private val hearts: SnapshotStateList<Pair<Int, Offset>>,
    private val heartNo: MutableIntState,
    private val fast: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Until this time further taps keep adding hearts; like() moves it forward.
        val heartsUntil = Ref.LongRef()
        awaitEachGesture {
            awaitFirstDown()
            val moved = Ref.BooleanRef()
            // A null result means either the long-press timeout passed or the pointer was
            // cancelled; moved tells the two apart.
            val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { awaitUpOrMoved(moved) }
            if (up == null) {
                // Cancelled rather than timed out, so the gesture ends with no action.
                if (moved.element) return@awaitEachGesture
                // Held: fast playback until the finger lifts.
                fast.value = true
                waitForUpOrCancellation()
                fast.value = false
                return@awaitEachGesture
            }
            // For 600 ms after a like, one tap adds a heart: a like at 1000 ms makes a tap
            // released at 1400 ms add one and push the window to 2000.
            if (up.uptimeMillis < heartsUntil.element) {
                like(heartsUntil, up.position, up.uptimeMillis)
                return@awaitEachGesture
            }
            // A lone tap waits out this timeout before it toggles playback.
            val second = withTimeoutOrNull(viewConfiguration.doubleTapTimeoutMillis) { awaitSecondDown() }
            if (second != null) like(heartsUntil, second.position, second.uptimeMillis)
            else if (player.state.value.playing) player.pause() else player.play()
        }
    }

    private fun like(heartsUntil: Ref.LongRef, at: Offset, now: Long) {
        // Only the first like writes to the store; later taps just add hearts.
        if (!app.store.inList("likes", v.id)) app.store.setInList("likes", full, true)
        val i = heartNo.intValue
        heartNo.intValue = i + 1
        hearts.add(i to at)
        haptic.performHapticFeedback(HapticFeedbackType.Confirm)
        heartsUntil.element = now + 600
    }
}
