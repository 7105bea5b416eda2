/*
 * Ends a shorts session when its disposable effect leaves composition: clears the app's shorts
 * keys, passes the video on screen to learnFrom, then stops the player.
 */
package app.daldeno.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.daldeno.engine.Video

private class ShortsDisposable(
    private val app: AppState,
    private val player: SwitchPlayer,
    private val current: MutableState<Video?>,
    private val streams: SnapshotStateMap<*, *>,
    private val watchStart: MutableState<Long>,
) : DisposableEffectResult {
    override fun dispose() {
        app.shortsKeys = null
        // Nothing is learned when no video is current.
        current.value?.let { learnFrom(streams, player, app, watchStart, it) }
        player.stop()
    }
}
