package app.daldeno.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * DisposableEffectResult for the TV watch screen: if a watch screen is still
 * on the stack the player is only paused, otherwise playback is closed.
 */
class TvWatchDispose(
    private val app: AppState,
    private val pb: Playback,
    private val player: SwitchPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // If any watch screen remains, the player is kept for it; playback closes only when none
        // is left.
        val stillOnWatch = app.stack.any { it is Screen.Watch }
        if (stillOnWatch) {
            player.pause()
            TvWatchState.pausedByLeaving = true
        } else {
            pb.close()
        }
    }
}
