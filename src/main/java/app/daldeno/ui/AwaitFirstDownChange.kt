package app.daldeno.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

/** Waits for the first pointer down of a gesture. */
internal suspend fun AwaitPointerEventScope.awaitFirstDownChange(): PointerInputChange =
        awaitFirstDown()
