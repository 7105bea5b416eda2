package app.daldeno.ui

import androidx.compose.runtime.MutableState

/** Move downloads into the picked folder, then show the new folder and a note. */
private suspend fun moveFolder(app: AppState, picked: String, note: MutableState<String>, folder: MutableState<String>) {
    note.value = tr("Moving...")
    val moved = app.offline.moveTo(picked)
    folder.value = app.offline.folder
    // An empty progress map means nothing is downloading, so the failure is blamed on the folder.
    note.value = if (moved) "" else if (app.offline.progress.isEmpty()) tr("DaldeNo can't write to that folder.") else tr("Wait until the downloads finish, then try again.")
}
