/*
 * Renders one list entry as a SongRow; the entry must be a Song, or the cast throws.
 */
package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.daldeno.engine.Song

@Composable
fun MusicResultsListItem(scope: LazyItemScope, index: Int, items: List<Any>, app: AppState) {
            val song = items[index] as Song
            // Keyed on app and song, the click handler is reused across recompositions until
            // either changes.
            SongRow(app, song, onClick = remember(app, song) { MusicResultsListSongClick(app, song) })
}
