/*
 * Shows watch and listen time from the stats store as one scrolling list: a seven-day list, the
 * limits from settings, the channels and artists with the most time over the last 30 days, and one
 * recap card per month. StatsScreen reads a map of day stats keyed by ISO date strings and derives
 * the 30-day slice, the top-ten sums and the month sums in remembered blocks keyed on that map.
 * sums adds up seconds per key across maps, monthSums groups days by month and uses sums for each
 * month's top three, and MonthCard draws one month.
 */
package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.daldeno.data.DayStats
import app.daldeno.data.WatchStats
import java.time.LocalDate

private val watchTimeTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        tr("Watch time"),
        Modifier.padding(start = 4.dp, top = 20.dp, bottom = 10.dp),
        style = MaterialTheme.typography.titleLarge,
    )
}

private val topChannelsTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        tr("Channels you watched most (30 days)"),
        Modifier.padding(start = 4.dp, top = 20.dp, bottom = 10.dp),
        style = MaterialTheme.typography.titleLarge,
    )
}

private val topArtistsTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        tr("Artists you listened to most (30 days)"),
        Modifier.padding(start = 4.dp, top = 20.dp, bottom = 10.dp),
        style = MaterialTheme.typography.titleLarge,
    )
}

private val recapTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        tr("Recap"),
        Modifier.padding(start = 4.dp, top = 20.dp, bottom = 10.dp),
        style = MaterialTheme.typography.titleLarge,
    )
}

private val breakRemindersButtonText: @Composable RowScope.() -> Unit = { Text(tr("Break reminders")) }

private val emptyStats: @Composable LazyItemScope.() -> Unit = {
    Empty(tr("Nothing counted yet. Watch time shows up here as you watch and listen."))
}

/**
 * Watch time: today and the last days, the limits set for it, the channels and artists watched
 * most in 30 days, and a recap card per month.
 */
@Composable
fun StatsScreen(app: AppState) {
    // Kept as the State object rather than delegated with by, because ChannelTopLineItem and
    // MonthItem below take it.
    val st = app.store.stats.state.collectAsState()
    val settings by app.store.settings.state.collectAsState()
    val days = st.value.days
    val today = LocalDate.now()
    // Day keys are ISO date strings, so comparing them as strings follows date order; today minus
    // 29 days through today keeps 30 days, today included.
    val month = remember(days) { days.filterKeys { it >= today.minusDays(29).toString() }.values }
    // Adds each channel's seconds across the 30 days, sorts by the sum from highest down and keeps
    // at most ten entries; the artist list below is built the same way.
    val top = remember(month) { sums(month.map { it.ch }).entries.sortedByDescending { it.value }.take(10) }
    val artists = remember(month) { sums(month.map { it.art }).entries.sortedByDescending { it.value }.take(10) }
    // Month sums cover every stored day, not just the 30-day window.
    val months = remember(days) { monthSums(days) }
    val line = ChannelTopLineItem(top, top, app, st)
    val recap = MonthItem(months, st)
    LazyColumn(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
        item(content = watchTimeTitle)
        // A day with plays but no video or music time counts as empty. When every day is empty,
        // only the title and the empty note are added, and return@LazyColumn stops the builder
        // before any other section.
        if (days.values.none { it.video + it.music > 0 }) { item(content = emptyStats); return@LazyColumn }
        // Today first, then the six days before it, formatted like the day keys.
        val week = (0L..6L).map { today.minusDays(it).toString() }
        // The largest daily total of the week, with a missing day counting as 0, is the scale for
        // every row; for totals 120, 300 and 0, most is 300.
        val most = week.maxOf { days[it].let { d -> (d?.video ?: 0) + (d?.music ?: 0) } }
        items(week.size) { i ->
            val d = days[week[i]]
            TopLine(if (i == 0) tr("Today") else week[i], (d?.video ?: 0) + (d?.music ?: 0), most, onClick = NoOpAction)
        }
        item {
            Column(Modifier.padding(horizontal = 4.dp, vertical = 12.dp)) {
                // listOfNotNull drops any limit that is zero or less, so the line only shows when
                // at least one limit is set, and two limits are joined with " · ".
                val limits = listOfNotNull(
                    settings.dailyMinutes.takeIf { it > 0 }?.let { tr("Daily limit: {t}").replace("{t}", minutesText(it)) },
                    settings.breakMinutes.takeIf { it > 0 }?.let { tr("A break every {t}").replace("{t}", minutesText(it)) })
                if (limits.isNotEmpty()) Text(limits.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant)
                OutlinedButton({ app.go(Screen.SettingsPage("wellbeing")) }, Modifier.padding(top = 8.dp), content = breakRemindersButtonText)
            }
        }
        // The channel section is left out when no channel has seconds in the 30-day window.
        if (top.isNotEmpty()) {
            item(content = topChannelsTitle)
            items(top.size) { i -> line(this, i) }
        }
        if (artists.isNotEmpty()) {
            item(content = topArtistsTitle)
            // Each artist row is scaled against artists[0], which is the largest because the list
            // is sorted from highest down.
            items(artists.size) { i -> TopLine(artists[i].key, artists[i].value, artists[0].value, onClick = NoOpAction) }
        }
        item(content = recapTitle)
        // One recap per month, newest first, as monthSums orders them.
        items(months.size) { i -> recap(this, i) }
    }
}

/** The seconds of each key over [maps], added up. */
private fun sums(maps: List<Map<String, Long>>): Map<String, Long> =
    HashMap<String, Long>().apply { for (m in maps) for ((k, v) in m) this[k] = (this[k] ?: 0L) + v }

/** One sum per month ("yyyy-MM"), newest first. */
private fun monthSums(days: Map<String, DayStats>): List<MonthSum> =
    days.entries.groupBy { it.key.take(7) }.toSortedMap(reverseOrder()).map { (m, ds) ->
        val v = ds.map { it.value }
        // The fourth and fifth arguments are the month's summed n and the number of its days with
        // any video or music time; a day with only plays adds to the first but not the second.
        MonthSum(m, v.sumOf { it.video }, v.sumOf { it.music }, v.sumOf { it.n }, v.count { it.video + it.music > 0 },
            sums(v.map { it.ch }).toList().sortedByDescending { it.second }.take(3),
            sums(v.map { it.art }).toList().sortedByDescending { it.second }.take(3))
    }

/** A month's recap: the time watched and listened, the days, the plays and who was watched most. */
@Composable
fun MonthCard(m: MonthSum, stats: WatchStats) {
    // The first padding sits outside the clip, so it spaces cards apart without being drawn, and
    // the last padding insets the text inside the rounded background.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(16.dp))
        .background(MaterialTheme.colorScheme.surfaceContainer).padding(16.dp)) {
        Text(m.month, style = MaterialTheme.typography.titleMedium)
        // Seconds become whole minutes by integer division, so 3725 seconds shows as 62 minutes
        // and anything under a minute as 0.
        Text(minutesText((m.video + m.music) / 60), style = MaterialTheme.typography.headlineSmall)
        Text(listOf(tr("Videos") + " " + minutesText(m.video / 60), tr("Music") + " " + minutesText(m.music / 60),
            tr("{n} days").replace("{n}", m.days.toString()), tr("{n} plays").replace("{n}", m.started.toString()))
            .joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // A channel id with no entry in stats.names is shown as the raw id.
        for ((id, n) in m.topChannels) Text("${stats.names[id] ?: id} · ${minutesText(n / 60)}", style = MaterialTheme.typography.bodyMedium)
        for ((a, n) in m.topArtists) Text("$a · ${minutesText(n / 60)}", style = MaterialTheme.typography.bodyMedium)
    }
}
