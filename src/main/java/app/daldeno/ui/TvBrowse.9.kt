package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Subscriptions - grid of videos from subscribed channels only, with a row of channel
 * bubbles on top ordered by latest upload.
 *
 * Falls back to SubsScreen when there are no subscriptions or the subscriptions feed is off.
 */
@Composable
fun TvSubs(app: AppState) {
  val lib by app.store.lib.state.collectAsState()
  // With no subscriptions there is nothing to rank, so the whole screen falls back to SubsScreen.
  if (lib.subs.isEmpty() || app.store.settings.value.subsFeedOff) {
    SubsScreen(app)
    return
  }
  // Seed with the cached feed; the effect below loads the full feed.
  var items by remember { mutableStateOf(app.feed.cached().filter { lib.subs.containsKey(it.channelId) }) }
  var loading by remember { mutableStateOf(false) }
  val subsCount = lib.subs.size
  // Keyed on the subscription count, so the full feed loads again when that count changes.
  LaunchedEffect(subsCount) {
    loading = true
    // On failure the current items, seeded from the cache, stay on screen; loading is always
    // cleared.
    try { items = app.feed.all(false) }
    catch (e: Exception) {} finally { loading = false }
  }
  val latestByChannel = remember(items) {
    // maxOf cannot see an empty list here, because groupBy only makes groups that have at least
    // one video.
    items.groupBy { it.channelId }
      .mapValues { it.value.maxOf { v -> v.publishedAt } /* newest upload */ }
  }
  // Rank channels freshest-first; channels without loaded videos fall back to their subscription time.
  val orderedSubs = remember(lib.subs, latestByChannel) {
    // A channel whose newest upload is at 200 sorts after one without loaded videos subscribed at
    // 300.
    lib.subs.entries.sortedByDescending { latestByChannel[it.key] ?: it.value.at }.toList()
  }
  // Only videos of current subscriptions, without shorts when those are hidden.
  val tvSubsItems = items.filter { !(it.short && app.noShorts) && lib.subs.containsKey(it.channelId) }
  ItemGrid(
    list = tvSubsItems,
    state = app,
    loading = loading,
    topContent = {
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(tr("Subscriptions"), fontSize = 26.sp, fontWeight = FontWeight.SemiBold,
          modifier = Modifier.padding(start = 4.dp, top = 20.dp, bottom = 10.dp))
        TvPinned {
          LazyRow(
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
          ) {
            // Keying by channel id keeps each bubble's identity when the order changes.
            items(orderedSubs, key = { it.key }) { (channelId, source) ->
              TvChannelBubble(
                source.name,
                channelId,
                Sym.account,
                { app.openChannel(channelId, source.name) },
              )
            }
            // The Manage bubble always comes after every channel.
            item {
              TvChannelBubble(tr("Manage"), "", Sym.settings, { app.go(Screen.ManageSubs) })
            }
          }
        }
      }
    },
  )
}
