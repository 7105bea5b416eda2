package app.daldeno.ui

import androidx.compose.runtime.State
import app.daldeno.data.Settings

// Apply the caption-appearance prefs to the live player: size, background tone and where
// it sits.
private suspend fun applyCaptionStyle(app: AppState, settings: State<Settings>) {
    // Size, background and position are handed over together in one call.
    app.player.setCaptionStyle(settings.value.captionSize, settings.value.captionBg, settings.value.captionPos)
}
