/*
 * A no-argument callable that passes v to app.watch each time it is invoked.
 */
package app.daldeno.ui

import app.daldeno.engine.Video

internal class WatchVideoAction(private val app: AppState, private val v: Video) : () -> Unit {
    override fun invoke() { app.watch(v) }
}
