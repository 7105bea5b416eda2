/*
 * Click handler that subscribes to channel cid using the given sub's name and thumbnail.
 */
package app.daldeno.ui

import app.daldeno.data.Sub

class SubscribeAction(
    private val app: AppState,
    private val cid: String,
    private val sub: Sub,
) : () -> Unit {
    override fun invoke() {
        app.store.subscribe(cid, sub.name, sub.thumb, false)
    }
}
