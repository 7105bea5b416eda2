/*
 * A callback with no arguments that passes its fixed video to app.watch each time it is invoked.
 */
package app.daldeno.ui

import app.daldeno.engine.Video

private class Home2ShelfWatch(
    private val app: AppState,
    private val video: Video
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        app.watch(video)
    }
}
