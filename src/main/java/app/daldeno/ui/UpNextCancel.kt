/*
 * Cancels the pending up-next only while the current playback has not ended.
 */
package app.daldeno.ui

import androidx.compose.runtime.State

internal fun cancelUpNextIfNotEnded(app: AppState, st: State<PlayerState>) {
    if (!st.value.ended) app.playback.cancelUpNext()
}
