/*
 * Connects to the server through a browser sign-in, then handles the result the same way a direct
 * connect does.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState

internal suspend fun connectServerInBrowser(
    app: AppState,
    close: () -> Unit,
    address: MutableState<String>,
    browser: MutableState<Pair<String, String>?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The callback stores the URL and code so they can be shown, then opens the URL outside the
    // app.
    val err = app.sync.connectInBrowser(
        address.value,
        "DaldeNo ${tr("app")}",
    ) { url, code ->
        browser.value = url to code
        app.platform.openExternal(url)
    }
    // These run only after connectInBrowser returns, so the URL and code pair stays visible while
    // sign-in is pending.
    busy.value = false
    browser.value = null
    if (err == null) {
        app.toast(tr("Connected: the library is shared with the server"))
        close()
    } else {
        error.value = err
    }
}
