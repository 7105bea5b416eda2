package app.daldeno.ui

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

/** Resolves with the up change when the finger lifts; resolves `null` and sets
 *  [moved] when the gesture was cancelled instead. */
internal suspend fun AwaitPointerEventScope.awaitUpOrMove(moved: Ref.BooleanRef): PointerInputChange? =
        waitForUpOrCancellation().also { if (it == null) moved.element = true }
