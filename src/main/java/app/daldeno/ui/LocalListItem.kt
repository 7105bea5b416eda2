/*
 * Renders one row of a local list. Each entry pairs a video with its position in videos. The row
 * always offers remove, and for playlists it also offers move up and move down. Tapping the row
 * watches from that position.
 */
package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.daldeno.data.PlaylistData
import app.daldeno.engine.Video

class LocalListItem(
    private val items: List<IndexedValue<Video>>,
    private val app: AppState,
    private val videos: List<Video>,
    private val key: String,
    private val pl: PlaylistData?
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        val (index, video) = items.get(i)
        val extra = buildList<Pair<String, () -> Unit>> {
            add(tr("Remove from this list") to remember(app, key, video) { RemoveFromListAction(app, key, video) })
            // Reordering is only offered for real playlists.
            if (pl != null && index > 0) {
                add(tr("Move up") to remember(app, key, index) { MoveUpInListAction(app, key, index) })
            }
            // The last index, videos.size - 1, gets no move down; with 3 videos that is index 2.
            if (pl != null && index < videos.size - 1) {
                add(tr("Move down") to remember(app, key, index) { MoveDownInListAction(app, key, index) })
            }
        }
        val onClick = remember(app, video, videos, index) { WatchFromIndexAction(app, video, videos, index) }
        VideoRow(video, app, extra = extra, onClick = onClick)
    }
}
