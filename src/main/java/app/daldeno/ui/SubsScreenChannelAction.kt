package app.daldeno.ui

import app.daldeno.data.Sub

/** Navigate to the channel page of the given subscription. */
fun SubsScreenChannelAction(app: AppState, cid: String, s: Sub): () -> Unit = {
    app.go(Screen.Channel(cid, s.name))
}
