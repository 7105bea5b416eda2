/*
 * Calls setInList with false to take the bound video out of list key.
 */
package app.daldeno.ui

import app.daldeno.engine.Video

internal class RemoveFromListAction(
    private val app: AppState,
    private val key: String,
    private val video: Video
) : () -> Unit {
    override fun invoke() {
        app.store.setInList(key, video, false)
    }
}
