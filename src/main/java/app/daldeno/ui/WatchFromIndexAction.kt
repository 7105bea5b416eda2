package app.daldeno.ui

import app.daldeno.engine.Video

internal class WatchFromIndexAction(
    private val app: AppState,
    private val video: Video,
    private val videos: List<Video>,
    private val index: Int
) : () -> Unit {
    // Plays the video and queues the rest of the list after it.
    override fun invoke() {
        // Queues only entries after index; empty when index is the last item.
        app.watch(video, videos.drop(index + 1))
    }
}
