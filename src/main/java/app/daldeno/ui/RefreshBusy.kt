/*
 * Runs refresh with the busy flag set, and clears the flag even if refresh throws or is cancelled.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState

internal suspend fun refreshBusy(
    refresh: suspend () -> Unit,
    busy: MutableState<Boolean>,
) {
    busy.value = true
    try {
        refresh()
    } finally {
        busy.value = false
    }
}
