/*
 * Lists the watch history from the library store. Its header toggles the historyOff setting and
 * has a Clear button behind a confirmation dialog. Both stores are collected as state, so changes
 * made by these buttons redraw the screen.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Watch history, newest first: remove one, pause the history, or clear it all. */
@Composable
fun HistoryScreen(app: AppState) {
    val lib by app.store.lib.state.collectAsState()
    val settings by app.store.settings.state.collectAsState()
    var clearing by remember { mutableStateOf(false) }
    val hist = lib.hist
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(tr("History"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                // The flip is done inside update from the value passed to it, so it reads the
                // stored flag rather than the one captured in this composition.
                TextButton({ app.store.settings.update { it.copy(historyOff = !it.historyOff) } }) {
                    Text(tr(if (settings.historyOff) "Turn history on" else "Pause history"))
                }
                // Clear is disabled when the history is empty. It only opens the dialog; the
                // clearing happens in the confirm button.
                TextButton({ clearing = true }, enabled = hist.isNotEmpty(), content = clearLabel)
            }
        }
        if (settings.historyOff) item { Note(tr("Watch history is paused: what you watch isn't kept or counted.")) }
        // The empty note and the rows don't exclude each other, but with no entries items(0) adds
        // no rows.
        if (hist.isEmpty()) item { Empty(tr("Videos you watch show up here")) }
        items(hist.size) { i -> HistoryItem(hist, i, app) }
    }
    // Confirm closes the dialog and then clears the store. Dismissing or cancelling only closes
    // it.
    if (clearing) AlertDialog(
        onDismissRequest = { clearing = false },
        confirmButton = { TextButton({ clearing = false; app.store.clearHistory() }, content = clearLabel) },
        dismissButton = { TextButton({ clearing = false }, content = cancelClearLabel) },
        title = clearWatchHistoryText,
        text = resumePointsText,
    )
}
