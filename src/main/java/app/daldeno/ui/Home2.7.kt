package app.daldeno.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.daldeno.data.Taste
import app.daldeno.data.WatchStats
import app.daldeno.engine.Video
import kotlinx.coroutines.launch

@Composable
private fun ShelfRow(state: AppState, s: String, list: List<Video>, f: Dp) {
    val compact = LocalCompact.current
    val lazy = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val width = (if (compact) 250 else 300).dp
    val calm = state.store.settings.value.calm
    Heading(s, f) {
        // Scroll buttons are only shown on wide layouts
        if (!compact) {
            // The scroll step is 700 raw pixels, not dp, so one press moves a different visual
            // distance depending on screen density.
            IconButton(onClick = { scope.launch { lazy.animateScrollBy(-700f) } }) {
                BackIcon()
            }
            IconButton(onClick = { scope.launch { lazy.animateScrollBy(700f) } }) {
                ForwardIcon()
            }
        }
    }
    LazyRow(
        state = lazy,
        contentPadding = PaddingValues(horizontal = f),
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Keys are video ids, so ids must be unique within the list; Compose rejects duplicate
        // keys in a lazy row.
        items(list.size, key = { list[it].id }, contentType = { null }) { index ->
            val video = list[index]
            VideoCard(
                s = video,
                onClick = { state.play(list, index) },
                onAuthorClick = { openChannel(state, video) },
                modifier = Modifier.width(width),
                dim = if (calm) index.let { it > 0 && list[it - 1].channelId == video.channelId } else false
            )
        }
    }
}

private fun openChannel(state: AppState, video: Video) {
    state.go(Screen.Channel(video.channelId, video.author))
}

private fun greetingStats(state: State<WatchStats>): WatchStats {
    return state.value
}

private fun wordsTaste(state: State<Taste>): Taste {
    return state.value
}

private fun pickWidth(state: State<Dp>): Float {
    // Returns the number of dp, not pixels.
    return state.value.value
}
