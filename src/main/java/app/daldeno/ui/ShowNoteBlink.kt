/*
 * Shows the note for 1100 ms, then hides it. If cancelled during the delay, the note stays shown.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun showNoteBriefly(showNote: MutableState<Boolean>) {
    showNote.value = true; delay(1100); showNote.value = false
}
