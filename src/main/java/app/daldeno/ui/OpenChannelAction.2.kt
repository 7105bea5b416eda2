/*
 * Opens the channel screen for cid, reading its name from t at click time, or an empty string if
 * names lacks cid.
 */
package app.daldeno.ui

import androidx.compose.runtime.State
import app.daldeno.data.Taste

private class OpenChannelAction(
    private val app: AppState,
    private val cid: String,
    private val t: State<Taste>
) : () -> Unit {
    override fun invoke() { app.go(Screen.Channel(cid, t.value.names[cid] ?: "")) }
}
