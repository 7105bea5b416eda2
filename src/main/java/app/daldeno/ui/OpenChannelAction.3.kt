/*
 * Click handler that calls app.go with Screen.Channel(cid, sub.name), reading sub.name at click
 * time.
 */
package app.daldeno.ui

import app.daldeno.data.Sub

class OpenChannelAction(
    private val app: AppState,
    private val cid: String,
    private val sub: Sub,
) : () -> Unit {
    override fun invoke() {
        app.go(Screen.Channel(cid, sub.name))
    }
}
