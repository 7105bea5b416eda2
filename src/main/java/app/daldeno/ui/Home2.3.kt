package app.daldeno.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Video
import java.util.HashMap
import java.util.HashSet

@Composable
private fun LazyItemScope.ShelfItem(shelf: Shelf, index: Int, seen: HashSet<String>, state: AppState, shelfTitles: HashMap<String, String>, cardPx: Dp) {
    Column(Modifier.arrive("shelf:${shelf.key}", index, seen)) {
        // A shelf missing from shelfTitles gets an empty title.
        ShelfRow(state, shelfTitles[shelf.key] ?: "", shelf.videos, cardPx)
    }
}

@Composable
private fun LazyItemScope.ShelfRowItems(
    vertical: Boolean,
    sideGap: Dp,
    rows: List<List<Video>>,
    seen: HashSet<String>,
    maxCols: Int,
    state: AppState,
    rowIndex: Int,
) {
    // Each row needs at least one video, since first() throws on an empty list and its id builds
    // the row key.
    val row = rows[rowIndex]
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = if (vertical) 0.dp else sideGap - 5.dp)
            .arrive("row:${row.first().id}", rowIndex, seen),
        verticalAlignment = Alignment.Top,
    ) {
        row.forEach { v ->
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { GlassCard(v, state, scale = true) }
        }
        // With maxCols 4 and a three-video row, one spacer fills the fourth slot; repeat adds none
        // when the row is full or longer.
        repeat(maxCols - row.size) { Spacer(Modifier.weight(1f)) } // equal width; leaves empty space at the line end
    }
}
