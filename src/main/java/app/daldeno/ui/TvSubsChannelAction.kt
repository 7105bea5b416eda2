/*
 * When invoked, navigates to the Channel screen using the channel id and the subscription's name.
 */
package app.daldeno.ui

import app.daldeno.data.Sub

class TvSubsChannelAction(
    private val app: AppState,
    private val cid: String,
    private val sub: Sub
) : kotlin.Function0<Unit> {
    override operator fun invoke() {
        app.go(Screen.Channel(cid, sub.name))
    }
}
