package app.daldeno.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Ein Finger-Chef für den ganzen Player. Ohne Touch: Tap = Pause, Doppel-Tap = Vollbild.
 * Mit Touch: Tap blendet die Leiste ein/aus (oder pausiert in der Mitte), Doppel-Tap springt
 * je nach Seite (±10 Sek. gestaffelt), langer Druck = 2-fach.
 */
internal class PlayerTapHandler(
    private val touch: Boolean,
    private val player: SwitchPlayer,
    private val playerState: State<PlayerState>,
    private val playingNow: State<Boolean>,
    private val dtap: Boolean,
    private val width: Float,
    private val app: AppState,
    private val fullscreen: Boolean,
    private val bezelPlay: MutableState<Boolean>,
    private val bezelTick: MutableIntState,
    private val jump: MutableState<Pair<Int, Int>?>,
    private val jumpAt: MutableState<Offset>,
    private val jumpTick: MutableIntState,
    private val shown: MutableState<Boolean>,
    private val poke: MutableIntState,
    private val fast: MutableState<Float?>,
    private val haptic: HapticFeedback,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        if (!touch) {
            detectTapGestures(
                onDoubleTap = { app.setFull(!fullscreen) },
                onTap = {
                    bezelPlay.value = !playingNow.value
                    controlsToggle(player, playerState)
                    bezelTick.intValue += 1
                },
            )
        } else {
            // Manueller Tap-Detektor: Tipp, Doppeltipp je Seite und langer Druck.
            val playRateTap = 2f
            var jumpUntil = 0L
            var jumpTarget = -1L

            fun jumpTo(side: Int, pos: Offset, now: Long, chain: Boolean) {
                val pl = player.state.value
                // Staffel nur innerhalb einer laufenden Sprungkette, sonst ab der aktuellen Position.
                val from = if (chain && jumpTarget >= 0) jumpTarget else pl.positionMs
                // The seek target is clamped to [0, durationMs - 500]. For example, at 55000 of
                // 60000 a right jump lands on 59500, not 65000. `maxOf` keeps the upper bound at 0
                // when the duration is under 500.
                val p = (from + side * 10000L).coerceIn(0, maxOf(0L, pl.durationMs - 500))
                player.seekTo(p)
                jumpTarget = p
                // Innerhalb einer Kette in dieselbe Richtung weiterzählen statt bei null anzufangen.
                val prev = if (chain) jump.value else null
                // On the same side the shown amount grows by 10, so (1, 10) becomes (1, 20). On a
                // new side, or outside a chain, it restarts at 10.
                val next = ((if (prev?.first == side) prev.second else 0) + 10)
                jump.value = side to next
                // A further tap on the same side within 700 ms of this jump chains onto it
                // (checked on the first down of each gesture).
                jumpUntil = now + 700
                jumpAt.value = pos
                jumpTick.intValue += 1
                // Die Leiste ausblenden.
                shown.value = false
                haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
            }

            fun single(pos: Offset) {
                if (app.store.settings.value.tapToPause && pos.x in width * 0.25f..width * 0.75f) {
                    controlsToggle(player, playerState)
                    shown.value = true
                    poke.intValue += 1
                } else {
                    shown.value = !shown.value
                    poke.intValue += 1
                }
            }

            // Left and right are the outer 40% each. The middle 20% counts as neither side, unlike
            // the 25–75% pause zone in `single`.
            fun sideOf(x: Float): Int = when {
                x < width * 0.4f -> -1
                x > width * 0.6f -> 1
                else -> 0
            }

            awaitEachGesture {
                val down = awaitFirstDown()
                val side = sideOf(down.position.x)
                // Weiterer Tipp auf derselben Seite im Sprungfenster: direkt weiterspringen.
                if (dtap && side != 0 && jump.value?.first == side && down.uptimeMillis < jumpUntil) {
                    val chained = waitForUpOrCancellation() ?: return@awaitEachGesture
                    chained.consume()
                    jumpTo(side, chained.position, chained.uptimeMillis, chain = true)
                    return@awaitEachGesture
                }
                // Ein abgebrochener Tipp beendet die Geste ohne Aktion.
                var cancelled = false
                // Both a timeout and a cancel give null here, so the flag tells them apart: a null
                // without `cancelled` means the finger stayed down past the long-press timeout.
                val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                    waitForUpOrCancellation().also { if (it == null) cancelled = true }
                }
                if (cancelled) return@awaitEachGesture
                if (up != null) {
                    up.consume()
                    if (!dtap) { single(up.position); return@awaitEachGesture }
                    // Ohne zweiten Tipp innerhalb des Fensters darf die Aktion erst dann
                    // auslösen.
                    val down2 = withTimeoutOrNull(viewConfiguration.doubleTapTimeoutMillis) {
                        val p = awaitFirstDown()
                        p.consume()
                        p
                    }
                    if (down2 == null) { single(up.position); return@awaitEachGesture }
                    // Der zweite Tipp gilt für seine Seite, nicht für die alte Richtung.
                    val s = sideOf(down2.position.x)
                    // This is a fresh jump (`chain = false`), so it starts from the current
                    // position and the count restarts at 10.
                    if (s == 0) controlsToggle(player, playerState) else jumpTo(s, down2.position, down2.uptimeMillis, false)
                    waitForUpOrCancellation()?.consume()
                } else {
                    // Langer Druck = 2-fach, nur solange es läuft und nicht schon bei 2-fach.
                    val speed = player.state.value.speed
                    // A long press does nothing while paused or when the speed is already 2 or
                    // more.
                    if (!playingNow.value || speed >= playRateTap) return@awaitEachGesture
                    player.setSpeed(playRateTap)
                    fast.value = speed
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    shown.value = false
                    try {
                        // Das verfolgt mehr als den ersten Finger: ein zweiter auf der anderen
                        // Seite ist ein weiterer Dauerdruck, keine Geste und keine Unterbrechung.
                        // Losgelassen wird erst, wenn auch der letzte Finger oben ist.
                        while (true) {
                            val ev = awaitPointerEvent()
                            ev.changes.forEach { if (it.pressed) it.consume() }
                            if (ev.changes.none { it.pressed }) break
                        }
                    } finally {
                        // `finally` restores the previous speed even if the gesture coroutine is
                        // cancelled mid-hold.
                        player.setSpeed(speed)
                        fast.value = null
                    }
                }
            }
        }
    }
}
