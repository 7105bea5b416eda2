package app.daldeno.ui

/** Remembers whether leaving the TV watch screen paused the player. */
internal object TvWatchState {
    /**
     * A process-wide singleton flag, shared by every watch screen; starts false.
     */
    var pausedByLeaving: Boolean = false
}
