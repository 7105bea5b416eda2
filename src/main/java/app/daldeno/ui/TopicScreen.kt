package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Video
import app.daldeno.engine.YouTube
import kotlinx.coroutines.launch

// The topic catalogue. Each topic is a YouTube channel, keyed by its topic name.
val TOPICS = linkedMapOf(
  "Music" to "UC-9-kyTW8ZkZNDHQJ6FgpwQ",
  "Live" to "UC4R8DWoMoI7CAwX8_LjQHig",
  "News" to "UCYfdidRxbB8Qhf0Nx7ioOYw",
  "Sports" to "UCEgdi0XIXXZ-qJOFPf4JSKw",
  "Learning" to "UCtFRv9O2AHqOZjjynzrv-xg",
  "Gaming" to "UCOpNcN46UbXVtpKMrmU4Abg",
  "Fashion & beauty" to "UCrpQ4p1Ql_hG8rKXIKM1MOQ",
)

// Topics promoted out of the More menu into front-level tabs.
val TOP_TOPICS = listOf("Live")

// Screens that sit under the Home tab — Home, Subscriptions and the promoted
// topics.
fun Screen.underHome() = this == Screen.Home || this == Screen.Subs ||
  (this is Screen.Topic && key in TOP_TOPICS)

/** A topic page: the videos of the topic's channel, paged. */
@Composable
fun TopicScreen(app: AppState, key: String) {
  // A key missing from TOPICS draws nothing at all, not even an empty state.
  val channelId = TOPICS[key] ?: return
  val scope = rememberCoroutineScope()
  // The pager key is per topic, so each topic keeps its own pages; the first page is the channel
  // with no continuation, later ones go through browseMore.
  val pager = rememberPager(
    key = "topic:$key",
    first = { YouTube.channel(channelId, null).items },
    more = { YouTube.browseMore(it) },
  )
  val noShorts = app.noShorts
  // Members-only videos are always hidden; shorts only when the user opted out.
  val items = pager.items.filter { !(noShorts && it is Video && it.short) && !(it is Video && it.members) }
  // A promoted topic is already named by its tab, except on TV.
  val showTitle = !(key in TOP_TOPICS && !app.platform.tv)
  // Branch order matters: an error wins only while nothing is shown, and the empty text needs a
  // finished load. A page whose videos were all filtered out also ends in the empty branch.
  when {
    // Retry reloads from the first page.
    items.isEmpty() && pager.error != null -> Problem(pager.error!!) { scope.launch { pager.load() } }
    items.isEmpty() && (pager.loading || !pager.started) -> Skeleton()
    items.isEmpty() && pager.started && !pager.loading -> Column {
      if (showTitle) SectionTitle(tr(key))
      Empty(tr("YouTube shows nothing here for your region"))
    }
    else -> ItemGrid(
      items, app, loading = pager.loading, onMore = { pager.loadMore() },
      header = { if (showTitle) SectionTitle(tr(key)) },
    )
  }
}

// One tab in the row: identical whether it switches a list or visits a page.
@Composable
private fun TopTab(selected: Boolean, label: String, onClick: () -> Unit) =
  Chip(selected, onClick, label, null)

/** The row of top tabs. On Home (with Home enabled and outside kids mode) it
 *  leads with the All/Discover pair; then come Home, Subscriptions and the
 *  promoted topics, the current page marked, and a More menu with the other
 *  topics. On touch and TV, Home also gets a divider followed by the region
 *  and profile pickers. */
@Composable
fun TopTabs(app: AppState) {
  val screen = app.stack.firstOrNull() ?: Screen.Home
  val homeOff = app.store.settings.value.homeOff
  val kids = app.store.settings.value.kids
  // The Home tab itself is only listed when Home is not the selected page.
  val selectHome = screen == Screen.Home && !homeOff && !kids
  val front = buildList<Pair<Screen, String>> {
    if (!selectHome) add(Screen.Home to tr("Home"))
    add(Screen.Subs to tr("Subscriptions"))
    // With Home turned off, the promoted topics and the More menu are both hidden.
    if (!homeOff) for (key in TOP_TOPICS) add(Screen.Topic(key) to tr(key))
  }
  var more by remember { mutableStateOf(false) }
  // Kotlin's else takes the whole elvis chain, so -1 stays when Home lists its own pair and no
  // front tab is marked. A screen not in front, such as a More topic, marks tab 0.
  val idx = if (selectHome) -1 else front.indexOfFirst { it.first == screen }
    .takeIf { it >= 0 } ?: 0
  Row(
    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
      .padding(horizontal = if (LocalCompact.current) 12.dp else 16.dp, vertical = 6.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Home's own list pair.
    if (selectHome) {
      // Exactly one of All and Discover is marked, following app.discover.
      Chip(!app.discover, { HomeCtl.show(false) }, tr("All"))
      Chip(app.discover, { HomeCtl.show(true) }, tr("Discover"), Sym.Explore.outline)
    }
    front.forEachIndexed { i, (s, label) ->
      TopTab(i == idx, label) { app.go(s) }
    }
    if (!homeOff) {
      Box {
        TopTab(false, tr("More")) { more = true }
        DropdownMenu(more, { more = false }) {
          // TOPICS is a linked map, so the menu keeps catalogue order.
          for (key in TOPICS.keys) {
            if (key !in TOP_TOPICS) {
              DropdownMenuItem(
                { Text(tr(key)) },
                { more = false; app.go(Screen.Topic(key)) },
                Modifier.padding(end = 24.dp),
              )
            }
          }
        }
      }
    }
    // The pickers and Refresh only appear while Home's own list is showing.
    if (selectHome && (app.platform.touch || app.platform.tv)) {
      Box(Modifier.width(1.dp).height(22.dp).background(MaterialTheme.colorScheme.outline))
      RegionPicker(app) { HomeCtl.changed() }
      ProfilePicker(app) { HomeCtl.changed() }
      // The Refresh chip is left out only on touch devices that are not TVs.
      if (!app.platform.touch || app.platform.tv)
        Chip(false, { HomeCtl.fresh() }, tr("Refresh"), Sym.Replay.outline)
    }
  }
}
