package app.daldeno.ui

import androidx.compose.runtime.State
import app.daldeno.data.Settings

// Enter/leave immersive mode following the hide-bars pref.
private suspend fun applyImmersive(app: AppState, settings: State<Settings>) {
    // Reads the pref once per call; later changes need another call.
    app.platform.setImmersive(settings.value.hideBars)
}
