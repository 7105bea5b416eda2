/*
 * Awaits the next press; the gesture handler uses it as a double tap's second down.
 */
package app.daldeno.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.awaitSecondDown() = awaitFirstDown()
