/*
 * Sends the entered address, user and password to the sync connector, then clears the busy flag.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState

internal suspend fun connectServer(
    app: AppState,
    close: () -> Unit,
    address: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val err = app.sync.connect(address.value, user.value, pass.value)
    busy.value = false
    // A null result means the connection worked, so a toast is shown and the dialog closes; any
    // returned string is shown as the error.
    if (err == null) {
        app.toast(tr("Connected: the library is shared with the server"))
        close()
    } else {
        error.value = err
    }
}
