package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.daldeno.engine.Song

private class ArtistItemsIndexedContent(
    private val items: List<Song>,
    private val app: AppState,
    private val songs: MutableState<List<Song>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ):
        Unit =
            items[index].let { t ->
                SongRow(app, t, null, app.playback.song?.id == t.id,
                onClick = {
                    app.playback.playSongs(songs.value, index)
                })
            }
}
