package app.daldeno.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun Playback.onEnded() {
    // Cancel any pending advance so two never run.
    upNextJob?.cancel()
    val cur = video ?: return
    val n = getNext() ?: return
    val wait = store.settings.value.upNextSec * 1000L
    upNextJob = scope.launch {
        // Show the up-next overlay only when the wait is long enough to notice.
        if (wait > 800) setUpNext(n)
        Streams.prefetch(app.scope, n.id)
        delay(wait)
        setUpNext(null)
        upNextJob = null
        // Skip advancing if another video was opened during the wait.
        if (video?.id == cur.id) goNext(n)
    }
}
