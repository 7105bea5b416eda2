/*
 * Sets app.tvBack to null when the owning disposable effect is disposed.
 */
package app.daldeno.ui

import androidx.compose.runtime.DisposableEffectResult

private class TvBackDisposable(private val app: AppState) : DisposableEffectResult {
    override fun dispose() {
        app.tvBack = null
    }
}
