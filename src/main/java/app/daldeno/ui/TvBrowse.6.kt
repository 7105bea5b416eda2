package app.daldeno.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Sys
import app.daldeno.engine.Video
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Left margin shared by the browse screens.
private val TV_EDGE = 40.dp

/**
 * The TV home: a backdrop for the focused video over a column of video rows.
 */
@Composable
fun TvHome(app: AppState) {
    val settingsState = app.store.settings.state.collectAsState()
    val store by settingsState
    val profile = store.profile

    // The topic picker comes first while topics are still needed, unless the home feed is off.
    // It is asked again whenever the profile changes.
    var chose by remember(profile) { mutableStateOf(!store.homeOff && app.rec.needsTopics()) }
    if (chose) {
        // Returning here keeps the feed state and effects below out of composition until the
        // picker closes.
        TopicPicker(app) { chose = false }
        return
    }

    val lib by app.store.lib.state.collectAsState()
    val scope = rememberCoroutineScope()
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val noShorts = app.noShorts
    // Load the home when the cached feed is empty or older than 30 minutes.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this check runs once each time the screen enters composition.
        // TvHomeCache outlives the screen, so a quick return reuses it.
        if (TvHomeCache.rec.isEmpty() || Sys.nowMs() - TvHomeCache.at > 1_800_000L) tvHomeLoad(loadingState, settingsState, errorState, app, noShorts)
    }

    // Cache-first: seed from the cached feed, then replace it with the full feed when there are
    // subscriptions and the subscription feed is on.
    var subFeed by remember { mutableStateOf(app.feed.cached().filter { it.channelId in lib.subs }) }
    // Keyed by the subscription count, so it reruns when that count changes. On failure the cached
    // seed stays.
    LaunchedEffect(lib.subs.size) { if (lib.subs.isNotEmpty() && !store.subsFeedOff) runCatching { subFeed = app.feed.all(false) } }

    val continueItems = remember(lib.hist, lib.pos) {
        // In progress means more than 15 seconds watched and more than 30 seconds left; at most 20 items.
        lib.hist.asSequence().map { it.video() }.filter { video ->
            val p = lib.pos[video.id] ?: return@filter false
            // Positions hold watched and total seconds. For a 100-second video, 20 watched
            // qualifies, but 75 does not, since 75 is not below 70. Entries without a positive
            // total are skipped.
            p.size > 1 && p[1] > 0 && p[0] > 15 && p[0] < p[1] - 30
        }.take(20).toList()
    }
    // The first topic follows the subscriptions row; the other topics come after the second
    // recommendation block.
    val rec = TvHomeCache.rec
    // The full feed is filtered to subscribed channels again, and shorts are dropped when they are
    // turned off.
    val subLatest = subFeed.filter { !(it.short && noShorts) }.let { fs -> fs.filter { it.channelId in lib.subs }.take(24) }
    val rows = buildList<Triple<String, List<Video>, (() -> Unit)?>> {
        if (continueItems.isNotEmpty()) add(Triple(tr("Continue watching"), continueItems) { app.go(Screen.History) })
        if (rec.isNotEmpty()) add(Triple(tr("Recommended for you"), rec.take(16), null))
        if (subLatest.isNotEmpty()) add(Triple(tr("Latest from your subscriptions"), subLatest) { app.go(Screen.Subs) })
        TvHomeCache.topics.take(1).forEach { (q, items) -> add(Triple(tr(q), items) { openTopic(app, q) }) }
        // With 40 recommendations the three blocks hold items 0–15, 16–31 and 32–39. The last
        // block has no cap.
        if (rec.size > 16) add(Triple(tr("More to watch"), rec.drop(16).take(16), null))
        TvHomeCache.topics.drop(1).forEach { (q, items) -> add(Triple(tr(q), items) { openTopic(app, q) }) }
        if (rec.size > 32) add(Triple(tr("More to watch"), rec.drop(32), null))
    }
    // The backdrop follows the focused card once focus has rested for a moment (longer on weak
    // devices); until then it shows the first video of the first row.
    val heroState = remember { mutableStateOf<Video?>(null) }
    val hero by heroState
    var rested by remember { mutableStateOf<Video?>(null) }
    // Each change of hero cancels the pending delay, so only a card that keeps focus for the full
    // wait swaps the backdrop.
    LaunchedEffect(hero) { delay(if (app.platform.weak) 450L else 200L); rested = hero }
    val backdrop = rested ?: rows.firstOrNull()?.second?.firstOrNull()
    val lowMem = app.platform.weak
    // Data before shell: no rows means no surface, let alone a focus target.
    if (rows.isEmpty()) { if (!loading && (store.homeOff || TvHomeCache.at != 0L || error != null)) { val e = error; if (e != null) Problem(e) { scope.launch { tvHomeLoad(loadingState, settingsState, errorState, app, noShorts) } } else FeedOff(tr("The home feed is off"), tr("Search for what you came for, or open your subscriptions.")) { Icon(Icons.Outlined.Search, contentDescription = null) } } else Busy(Modifier.fillMaxSize()); return }
    val reboot = remember { FocusRequester() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val heroH = maxHeight * 0.48f        // top panel: hero text and search pill

        // Backdrop in the top-right area; the crossfade is skipped on weak devices, and so is the
        // high-res image.
        backdrop?.let { focused ->
            Crossfade(targetState = focused.id, modifier = Modifier.align(Alignment.TopEnd).fillMaxWidth(0.72f).height(maxHeight * 0.66f), animationSpec = tween(if (lowMem) 0 else 350)) { id ->
                Box(Modifier.fillMaxSize()) {
                    AsyncImage("https://i.ytimg.com/vi/$id/hqdefault.jpg", null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    // The high-res image is drawn over the small one, which shows until it loads.
                    if (!lowMem) AsyncImage("https://i.ytimg.com/vi/$id/maxresdefault.jpg", null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
        }
        // Scrims over the backdrop: solid toward the text, clear over the thumbnail.
        val bg = MaterialTheme.colorScheme.background
        val hero2 = maxHeight * 0.66f
        Box(Modifier.align(Alignment.TopEnd).fillMaxWidth(0.72f).height(hero2).background(Brush.horizontalGradient(0f to bg, 0.38f to bg.copy(alpha = 0.55f), 1f to Color.Transparent)))
        Box(Modifier.align(Alignment.TopEnd).fillMaxWidth(0.72f).height(hero2).background(Brush.verticalGradient(0.45f to Color.Transparent, 1f to bg)))

        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Box(Modifier.fillMaxWidth().height(heroH)) {
                backdrop?.let { v ->
                    TvHeroText(app, v, Modifier.align(Alignment.BottomStart).padding(start = TV_EDGE, bottom = 18.dp).widthIn(max = 520.dp))
                }
                TvSearchPill(app, Modifier.align(Alignment.TopStart).padding(start = TV_EDGE, top = 22.dp))
            }
            // The rows take the rest of the column's height.
            TvPinned(44.dp) {
                LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(22.dp), contentPadding = PaddingValues(bottom = 200.dp)) {
                    // Keys join title and index because titles repeat: "More to watch" can appear
                    // twice, and a topic could share a name.
                    items(rows.size, key = { k -> "${rows[k].first}$k" }) { k -> TvHomeRow(rows, app, reboot, heroState, k) }
                    if (loading) item { Busy(Modifier.height(72.dp)) }
                }
            }
        }
    }
    // The short delay lets the first row compose before focus is requested. runCatching absorbs
    // the throw when the requester is not yet attached to a focusable.
    LaunchedEffect(rows.isNotEmpty()) { delay(120); runCatching { reboot.requestFocus() } }
}
