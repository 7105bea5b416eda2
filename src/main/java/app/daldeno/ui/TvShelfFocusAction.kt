/*
 * A no-argument callback that hands its fixed video to onFocus.
 */
package app.daldeno.ui

import app.daldeno.engine.Video

class TvShelfFocusAction(
    private val onFocus: Function1<Video, Unit>,
    private val video: Video
) : kotlin.Function0<Unit> {
    override operator fun invoke() {
        onFocus(video)
    }
}
