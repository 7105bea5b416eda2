/*
 * Click handler that opens a channel screen for id, with its watch-stats name or an empty title if
 * none is known.
 */
package app.daldeno.ui

import androidx.compose.runtime.State
import app.daldeno.data.WatchStats

internal class OpenChannelAction(
    private val app: AppState,
    private val id: String,
    private val st: State<WatchStats>
) : () -> Unit {
    override fun invoke() {
        app.go(Screen.Channel(id, st.value.names[id] ?: ""))
    }
}
