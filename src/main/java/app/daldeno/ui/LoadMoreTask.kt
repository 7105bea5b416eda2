/*
 * Passes the app state, video list, loading flag and error text straight to more from inside a
 * coroutine scope.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.daldeno.engine.Video

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.loadMoreTask(
    app: AppState,
    list: SnapshotStateList<Video>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
) {
    more(app, list, loading, error)
}
