package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.daldeno.engine.Sys

/** Time-of-day greeting plus today's watch time. */
@Composable private fun Greeting(state: AppState, f: Dp) {
    val watchStats by state.store.stats.state.collectAsState()
    val stats = watchStats.days[Sys.today()]
    // Integer division drops any partial minute, so under a minute watched (or no entry for today)
    // gives 0 and the fallback line shows instead of the total.
    val playedMin = stats?.let { (it.video + it.music) / 60 } ?: 0L
    val hour = Sys.hour()
    // Hours 22–23 and 0–4 fall through to the late-night greeting.
    val hello = when {
        hour in 5..10 -> tr("Good morning")
        hour in 11..16 -> tr("Good afternoon")
        hour in 17..21 -> tr("Good evening")
        else -> tr("Still up?")
    }
    Column(Modifier.padding(start = f, top = 6.dp, end = f, bottom = 14.dp)) {
        Text(hello, fontSize = if (LocalCompact.current) 26.sp else 32.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.8).sp)
        Text(
            if (playedMin > 0) tr("You've watched {t} today").replace("{t}", minutesText(playedMin))
            else tr("Here's what's new for you"),
            Modifier.padding(top = 2.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Your strongest interest words as tappable chips that search the term; shown only when there are any. */
@Composable private fun Words(state: AppState, f: Dp) {
    val taste by state.store.taste.state.collectAsState()
    val kw = taste.kw
    // Keyed on the keyword map, so the filter and sort rerun only when it changes, not on every
    // recomposition.
    val words = remember(kw) {
        val seen = ArrayList<String>()
        // Strongest words first, skipping any that overlap a word already taken, at most 8.
        for (w in taste.kw.entries.filter { it.value > 0.5 }.sortedByDescending { it.value }) {
            val name = w.key
            // Overlap is a substring test in either direction: if "cars" is taken first, a weaker
            // "car" is skipped, and the reverse.
            if (seen.any { name.contains(it) || it.contains(name) }) continue
            seen.add(name)
            if (seen.size == 8) break
        }
        seen
    }
    // Returning here also drops the heading, so an empty section never shows.
    if (words.isEmpty()) return
    Heading(tr("Your interests"), f)
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = f),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        for (w in words) {
            // 50 is a percentage of the height, which gives pill-shaped chips.
            Text("#$w", Modifier.clip(RoundedCornerShape(50)).background(accentSoft).clickable { state.go(Screen.Search(w)) }
                .padding(horizontal = 14.dp, vertical = 8.dp), style = MaterialTheme.typography.labelLarge)
        }
    }
}
