package app.daldeno.ui

import kotlinx.coroutines.delay

/**
 * Never returns; cancelling the calling coroutine is the only exit.
 */
internal suspend fun runUpdateChecks(app: AppState) {
    app.fillSubInfo()
    app.sync.refreshSoon()
    app.whatsNewAfterUpdate()
    // check for updates once an hour
    while (true) { app.checkForUpdates(); delay(3_600_000) }
}
