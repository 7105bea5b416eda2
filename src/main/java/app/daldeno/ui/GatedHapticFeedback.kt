package app.daldeno.ui

import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

// Route every haptic through the platform first while haptics are on. The
// composition's own HapticFeedback is the fallback when the platform doesn't vibrate.
private class GatedHapticFeedback(
    private val app: AppState,
    private val host: HapticFeedback,
    private val hapticsOn: State<Boolean>,
) : HapticFeedback {
    override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) {
        // With haptics off, even the host stays silent. A false from vibrate means the platform
        // didn't vibrate, so the host fires.
        if (hapticsOn.value && !app.platform.vibrate(hapticFeedbackType)) host.performHapticFeedback(hapticFeedbackType)
    }
}
