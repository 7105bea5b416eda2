package app.daldeno.ui

import androidx.compose.runtime.State
import app.daldeno.data.Settings

// Apply the audio-device pick to the live player.
private suspend fun applyAudioDevice(app: AppState, settings: State<Settings>) {
    // Reads the audio-device pick at call time; no later changes apply.
    app.player.setAudioDevice(settings.value.audioDevice)
}
