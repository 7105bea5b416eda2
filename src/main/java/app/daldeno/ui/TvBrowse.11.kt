package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

private val TV_EDGE = 40.dp

@Composable
fun TvLibrary(state: AppState) {
    val lib by state.store.lib.state.collectAsState()
    val firstCard = remember { FocusRequester() }
    val shelves = buildList {
        if (lib.hist.isNotEmpty())
            // Each shelf shows at most 24 videos. Its third part opens the full list.
            add(Triple(tr("History"), lib.hist.take(24).map { h -> h.video() }) { state.go(Screen.History) })
        if (lib.wl.isNotEmpty())
            add(Triple(tr("Watch later"), lib.wl.take(24).map { w -> w.video() }) { state.go(Screen.Local("wl")) })
        if (lib.likes.isNotEmpty())
            add(Triple(tr("Liked videos"), lib.likes.take(24).map { l -> l.video() }) { state.go(Screen.Local("likes")) })
        // Most recently updated playlists come first, and empty ones are skipped.
        lib.playlists.entries.sortedByDescending { pl -> pl.value.updated }.forEach { (key, pl) ->
            if (pl.items.isNotEmpty())
                add(Triple(pl.title, pl.items.take(24).map { v -> v.video() }) { state.go(Screen.Local(key)) })
        }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            tr("Library"),
            modifier = Modifier.padding(start = TV_EDGE, top = 28.dp, bottom = 12.dp),
            fontSize = 26.sp,
            fontWeight = FontWeight.SemiBold)
        if (shelves.isEmpty()) {
            Empty(tr("Videos you watch, save and like show up here"))
        } else {
            TvPinned(44.dp) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 240.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp)) {
                    // Playlist titles can repeat, so the index makes each key unique.
                    items(shelves.size, key = { i -> "${shelves[i].first}$i" }) { idx ->
                        val (label, list, open) = shelves[idx]
                        TvShelf(label, list, state, onOpen = open,
                            requester = if (idx == 0) firstCard else null)
                    }
                }
            }
        }
    }
    // Focus the first shelf's first card, so the screen opens inside the shelves.
    LaunchedEffect(shelves.isNotEmpty()) {
        // Wait a moment so the first shelf can compose and attach the requester. The key makes
        // this rerun when the library goes from empty to filled.
        delay(120)
        // requestFocus throws when the requester is not attached to any node, as when no shelf has
        // composed yet, so a failure here is swallowed.
        runCatching { firstCard.requestFocus() }
    }
}
