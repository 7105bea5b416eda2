/*
 * Turns mouse-wheel and trackpad scrolling into single animated pager steps, throttled by a
 * timestamp held in a LongRef the caller owns.
 */
package app.daldeno.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

import app.daldeno.engine.Sys

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// A wheel/trackpad scroll steps the pager to the neighbouring page.
private suspend fun AwaitPointerEventScope.handleWheel(
    last: Ref.LongRef,
    pager: PagerState,
    scope: kotlinx.coroutines.CoroutineScope,
) {
    while (true) {
        // The Initial pass lets this loop see and consume scroll events before children do; it
        // runs until its coroutine is cancelled.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Scroll) {
            val d = event.changes.sumOf { it.scrollDelta.y.toDouble() }
            event.changes.forEach { it.consume() }
            val now = Sys.nowMs()
            // at most one page step per 350 ms, and only while the pager is idle
            if (d != 0.0 && now - last.element >= 350 && !pager.isScrollInProgress) {
                last.element = now
                // Only the sign of the summed delta counts, and the target is clamped: on page 0
                // of 5, an upward scroll targets page 0.
                val target = (pager.currentPage + if (d > 0) 1 else -1)
                    .coerceIn(0, maxOf(0, pager.pageCount - 1))
                scope.launch { pager.animateScrollToPage(target) }
            }
        }
    }
}
