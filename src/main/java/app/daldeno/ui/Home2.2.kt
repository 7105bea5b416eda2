package app.daldeno.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Video

// Scrollable column of the home page: the heading, the greeting, the continue
// row, the word list, the shelves, the video rows and the busy indicator.
@Composable
private fun homeBoxContent(
  compact: Boolean,
  listState: LazyListState,
  header: @Composable () -> Unit,
  appState: AppState,
  shelves: List<Shelf>,
  seen: HashSet<String>,
  lookup: HashMap<String, Dp>,
  videos: List<Video>,
  loading: Boolean,
  box: BoxWithConstraintsScope,
) { val gap = if (compact) 16.dp else 28.dp
  // Videos per row: as many 320dp columns as fit in the padded width, at least one.
  val per = if (compact) 1 else ((box.maxWidth - gap * 2) / 320.dp).toInt().coerceAtLeast(1)
  LazyColumn(modifier = Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 32.dp)) {
    item(key = "head") {
      Column(modifier = Modifier.padding(horizontal = if (compact) 0.dp else gap - 12.dp)) {
        header()
      }
    }
    if (appState.platform.touch || appState.platform.tv) item(key = "hello") {
      Greeting(appState, gap)
    }
    item(key = "continue") {
      Column(modifier = Modifier.padding(start = if (compact) 0.dp else gap - 4.dp, top = 8.dp)) {
        ContinueRow(appState, false)
      }
    }
    item(key = "words") {
      Words(appState, gap)
    }
    shelves.forEachIndexed { index, shelf ->
      item(key = "shelf:" + shelf.key) {
        homeShelfItem(shelf, index, seen, appState, lookup, gap, this)
      }
      // The shorts shelf follows the first shelf.
      if (index == 0) item(key = "shorts") {
        ShortsShelf(appState, gap)
      }
    }
    // Exactly one "shorts" item exists: it follows the first shelf, or stands alone when there are
    // no shelves, so the LazyColumn never sees the key twice.
    if (shelves.isEmpty()) item(key = "shorts") {
      ShortsShelf(appState, gap)
    }
    if (videos.isNotEmpty()) {
      item(key = "more") {
        Heading(tr("More for you"), gap)
      }
    }
    // With a 1000dp width and 28dp gap, per is (1000 - 56) / 320 = 2, so 5 videos give rows of 2,
    // 2 and 1. The last row may be short.
    val rows: List<List<Video>> = videos.chunked(per)
    // chunked never yields an empty chunk, so first() cannot throw. The "row:" prefix keeps these
    // keys apart from the fixed and "shelf:" keys.
    items(count = rows.size, key = { "row:" + rows[it].first().id }) {
      homeRowItem(compact, gap, rows, seen, per, appState, this, it)
    }
    if (loading) item(key = "busy") {
      Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
      }
    }
  }
}
