package app.daldeno.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Removal matches the hook that was registered, so pass that same lambda instance.
 */
internal class BackHookDispose(
    private val app: AppState,
    private val hook: () -> Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        app.backHooks.remove(hook)
    }
}
