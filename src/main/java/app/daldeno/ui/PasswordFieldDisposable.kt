/*
 * A disposable effect result that turns the platform's plainKeys mode off when it is disposed.
 */
package app.daldeno.ui

import androidx.compose.runtime.DisposableEffectResult

internal class PasswordFieldDisposable(private val app: AppState) : DisposableEffectResult {
    override fun dispose() = app.platform.plainKeys(false)
}
