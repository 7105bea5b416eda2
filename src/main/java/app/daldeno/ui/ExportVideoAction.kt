package app.daldeno.ui

import androidx.compose.runtime.MutableState

/** Export a saved download as one file and report the result in the note. */
internal class ExportVideoAction(
    private val app: AppState,
    private val s: SavedVideo,
    private val note: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        note.value = tr("Saving as one file...")
        // The callback gets null on failure; otherwise the saved result is appended to the note.
        app.offline.export(s.id) { saved ->
            note.value = if (saved != null) tr("Saved: ") + saved else tr("Couldn't put it into one file.")
        }
    }
}
