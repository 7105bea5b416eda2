/*
 * Asks the platform to update the engine, clears the busy flag and reports the result code.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState

internal suspend fun runEngineUpdate(
    app: AppState,
    busy: MutableState<Boolean>,
    engine: MutableState<Int>,
) {
    val code = app.platform.updateEngine()
    busy.value = false
    // A positive code is the new version, stored and toasted, so 7 gives "version 7"; zero means
    // up to date; any negative code means a network failure.
    when {
        code > 0 -> {
            engine.value = code
            app.toast(tr("Engine updated to version {n}").replace("{n}", code.toString()))
        }
        code == 0 -> app.toast(tr("The engine is up to date"))
        else -> app.toast(tr("Couldn't reach GitHub. Try again later."))
    }
}
