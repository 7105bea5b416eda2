package app.daldeno.ui

import androidx.compose.runtime.State
import app.daldeno.data.Settings

// Apply the long-read-ahead + buffer-size prefs to the player.
private suspend fun applyBuffering(app: AppState, settings: State<Settings>) {
    // Both values are read from settings at call time.
    app.player.setReadAhead(settings.value.longBuffer)
    app.player.setBufferMb(settings.value.bufferMb)
}
