package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import app.daldeno.engine.Video

/**
 * Item content for a lazy list of videos on the TV watch screen; each item
 * is drawn inside a dark Material theme.
 */
class TvWatchItemContent(
    private val items: List<Video>,
    private val app: AppState,
    private val pb: Playback,
    private val upNext: List<Video>,
    private val nextFocus: FocusRequester,
    private val nextOpen: MutableState<Boolean>,
    private val shown: MutableState<Boolean>,
    private val poke: MutableIntState,
    private val want: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Item(i: Int) {
        // i must be a valid index into items; any other value throws IndexOutOfBoundsException.
        val v = items[i]
        // Each item gets its own dark scheme, independent of any surrounding theme.
        MaterialTheme(colorScheme = darkColorScheme()) {
            // Every item shares the same state holders; only the video differs.
            TvWatchContent(v, app, pb, upNext, nextFocus, nextOpen, shown, poke, want)
        }
    }
}
