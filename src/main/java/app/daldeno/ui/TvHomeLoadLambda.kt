/*
 * Wraps a call to tvHomeLoad as a suspend function object that takes a CoroutineScope. It ignores
 * the scope and passes the captured loading, settings, error, app and noShorts values through
 * unchanged.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.daldeno.data.Settings

import kotlinx.coroutines.CoroutineScope

class TvHomeLoadLambda(
    private val loading: MutableState<Boolean>,
    private val settings: State<Settings>,
    private val error: MutableState<String?>,
    private val app: AppState,
    private val noShorts: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        tvHomeLoad(loading, settings, error, app, noShorts)
    }
}
