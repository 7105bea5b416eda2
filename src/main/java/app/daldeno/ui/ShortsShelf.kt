/*
 * Shows a horizontal shelf of shorts on Home and defines the section heading it uses. ShortsShelf
 * reads the settings each time it composes, fills a remembered list once from state.rec.shorts,
 * and composes nothing until that list has items. Heading places a one-line title with a trailing
 * slot, here a button that opens Screen.Shorts.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.daldeno.engine.Video

// The Shorts shelf and the heading that introduces it. The shelf hides itself
// when shorts are disabled, loads recommended shorts once, and shows them in a
// horizontal row.

@Composable internal fun ShortsShelf(state: AppState, pad: Dp) {
    // Home's Shorts row.
    val settings = state.store.settings.value
    // When any flag is set, the list and effect below are not composed, so they start empty and
    // load again once the flags clear.
    if (settings.hideShorts || settings.calm || settings.kids) return
    val items = remember { mutableStateListOf<Video>() }
    LaunchedEffect(Unit) {
        if (items.isNotEmpty()) return@LaunchedEffect
        // A failed fetch gives null, so the list stays empty and the shelf stays hidden.
        runCatching { state.rec.shorts(12) }.getOrNull()?.let(items::addAll)
    }
    // Adding to the state list recomposes this function, and the shelf then appears.
    if (items.isEmpty()) return
    Heading("Shorts", pad) {
        TextButton(onClick = { state.go(Screen.Shorts) }) { Text("Watch now") }
    }
    LazyRow(contentPadding = PaddingValues(horizontal = pad),
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Items are keyed by id, so each id must appear only once in the list.
        items(items.size, key = { items[it].id }) { ShortsItem(items, state)(this, it) }
    }
}

/** Section title with an optional trailing slot. */
@Composable internal fun Heading(text: String, pad: Dp, end: @Composable () -> Unit = {}) {
    // The end inset is 8.dp smaller than the start inset, e.g. 8.dp when pad is 16.dp.
    Row(Modifier.fillMaxWidth().padding(start = pad, top = 18.dp, end = pad - 8.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Because the title has weight 1f, the trailing slot stays at the right edge and a long
        // title is cut off with an ellipsis.
        Text(text, Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.4).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        end()
    }
}
