package app.daldeno.ui

import app.daldeno.engine.Video
import app.daldeno.rec.Learn
import kotlinx.coroutines.launch

fun Playback.loadDetails(v: Video) {
    // Fill in a missing title, author or channel from the details and remember the
    // related videos; failures are ignored.
    scope.launch {
        try {
            val m = Infos.get(app.scope, v.id)
            if (video?.id == v.id) {
                setDetails(m)
                video?.let { cur ->
                    if (cur.title.isEmpty() || cur.author.isEmpty())
                        // Only empty fields are filled. A known title or author is kept, and
                        // channelId is filled only when one of them was empty.
                        video = cur.copy(
                            title = cur.title.ifEmpty { m.title },
                            author = cur.author.ifEmpty { m.author },
                            channelId = cur.channelId.ifEmpty { m.channelId },
                        )
                }
                // Related items that aren't Video are dropped.
                Learn.rememberRelated(store, v.id, m.related.filterIsInstance<Video>())
            }
        } catch (e: Exception) {
        }
    }
}
