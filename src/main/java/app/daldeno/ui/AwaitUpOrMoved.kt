/*
 * Waits for the pointer to lift, and sets moved when the gesture is cancelled instead, so callers
 * can tell cancellation from a timeout.
 */
package app.daldeno.ui

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

suspend fun AwaitPointerEventScope.awaitUpOrMoved(moved: Ref.BooleanRef): PointerInputChange? {
    val up = waitForUpOrCancellation()
    if (up == null) moved.element = true
    return up
}
