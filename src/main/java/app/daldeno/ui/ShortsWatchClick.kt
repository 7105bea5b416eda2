/*
 * Click callback that passes its one bound video to app.watch.
 */
package app.daldeno.ui

import app.daldeno.engine.Video

class ShortsWatchClick(private val app: AppState, private val v: Video) : () -> Unit {
    override fun invoke() {
        app.watch(v)
    }
}
