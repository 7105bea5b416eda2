package app.daldeno.ui

import app.daldeno.engine.SponsorBlock
import app.daldeno.engine.Video
import kotlinx.coroutines.launch

fun Playback.loadSegments(v: Video) {
    // Apply the SponsorBlock segments only if the video hasn't changed meanwhile.
    scope.launch {
        // Categories are read when the request starts.
        val segs = SponsorBlock.segments(v.id, store.settings.value.sponsorCats)
        if (video?.id == v.id) setSegments(segs)
    }
}
