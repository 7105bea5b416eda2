package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.daldeno.engine.Song

/** Composable item factory for a single item index. */
internal class ItemsIndexedItem(
    private val items: List<Any?>,
    private val app: AppState,
    private val pb: Playback,
) {
    /**
     * The list index is also the queue position passed to playback calls.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Fails with ClassCastException unless every entry in items is a Song.
        val s = items[index] as Song
        // Only songs after the current one can be removed from the queue.
        SongRow(app, s, isCurrent = index == pb.songAt,
            onRemove = if (index > pb.songAt) { { pb.removeSong(index) } } else null,
            onClick = { pb.playSongAt(index) })
    }
}
