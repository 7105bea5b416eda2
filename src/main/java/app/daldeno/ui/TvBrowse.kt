package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.daldeno.engine.Video
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.foundation.lazy.items
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import app.daldeno.engine.Sys
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.daldeno.data.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import app.daldeno.data.Library
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

private val busyIndicator: @Composable LazyItemScope.() -> Unit = { Busy() }

/**
 * The body is empty, so passing this as a slot draws nothing.
 */
private val tvBrowseEmpty: @Composable () -> Unit = {}

internal val CARD = 214.dp

/** Provides a [TvScroll] bring-into-view spec offset by [topInset] to [content]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TvPinned(topInset: Dp = 0.dp, content: @Composable () -> Unit) {
    val density = LocalDensity.current
    // Keyed in pixels, so a density change rebuilds the spec even when the inset in dp stays the
    // same.
    val insetPx = with(density) { topInset.toPx() }
    // Rebuilt whenever the inset in pixels changes.
    val spec = remember(insetPx) { TvScroll(insetPx, 0f, true) }
    // Scrollable containers inside content read this spec when bringing a focused child into view.
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}

// The focusable video card: a thumbnail or badge, a long-press menu, the title and a
// subline. It scales and frames itself on focus and routes clicks to the watch action
// or a custom handler.
@Composable
fun TvCard(
    v: Video,
    app: AppState,
    modifier: Modifier = Modifier,
    list: List<Video> = emptyList(),
    onFocus: () -> Unit = {},
    onClick: (() -> Unit)? = null,
) {
    // Kids mode: cards from channels that are not allowed are not shown.
    if (!app.kidsAllow(v.channelId)) return
    // Shared with combinedClickable below, so `focused` tracks the focus of the clickable node
    // itself.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Grows to 1.08× over 150ms on focus and returns to 1× when focus leaves.
    val scale by animateFloatAsState(
        if (focused) 1.08f else 1f,
        tween(Motion.SHORT, easing = Motion.standard),
    )
    // State for the long-press menu.
    val menuOpen = remember { mutableStateOf(false) }
    // Read once per composition and passed to subline, so the subline text follows the calm
    // setting.
    val calm = app.store.settings.value.calm
    // Tell the parent when this card gains focus.
    LaunchedEffect(focused) { if (focused) onFocus() }
    // A focused card sits at zIndex 1 so its enlarged 1.08× drawing overlaps its neighbours
    // instead of being covered by them. Indication is null: focus is shown only by scale, border
    // and title contrast.
    Column(
        modifier
            .zIndex(if (focused) 1f else 0f)
            // Scale around a point near the top centre of the card.
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                transformOrigin = TransformOrigin(0.5f, 0.3f)
            }
            // `combinedClickable` so a long-press is distinguished from a click:
            // click → onClick (or watch), long-press → menu.
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                onLongClick = { menuOpen.value = true },
                onClick = { if (onClick != null) onClick() else app.watch(v, list) },
            ),
    ) {
        // 16:9 from the width: a card 320dp wide gets a 180dp tall thumbnail.
        val thumbModifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
        // The white frame surrounds only the thumbnail, not the text, and uses the same 12dp
        // corner radius as the clip and Thumb, so the outline follows the rounded image.
        Box(
            if (focused) thumbModifier.border(3.dp, Color.White, RoundedCornerShape(12.dp)) else thumbModifier,
            contentAlignment = Alignment.TopStart,
        ) {
            // Hide thumbnails mode: a colour block with the video's badge instead of the thumbnail.
            if (app.store.settings.value.hideThumbs) {
                Box(
                    Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        badge(v),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                Thumb(v, app, Modifier.fillMaxSize(), radius = 12)
            }
            // Zero-size anchor at the bottom end for the long-press menu.
            Box(Modifier.align(Alignment.BottomEnd).size(0.dp)) {
                // Receives the MutableState itself rather than its value, so the menu sees the
                // flag set by the long-press.
                VideoMenu(v, app, open = menuOpen)
            }
        }
        // Two lines at most. Unfocused titles are drawn at 82% alpha, so the focused title stands
        // out.
        Text(
            titleOf(v, app),
            fontSize = 14.sp,
            lineHeight = 18.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 10.dp),
            color = if (focused) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f),
        )
        Text(
            v.subline(calm),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/** The text shown instead of a thumbnail when thumbnails are hidden. */
private fun badge(v: Video): String = if (v.live) tr("LIVE") else if (v.short) tr("SHORTS") else duration(v.lengthSec)

/** A card's long-press menu: play, watch later, the channel, share. */
@Composable
private fun VideoMenu(v: Video, app: AppState, open: MutableState<Boolean>) {
    val saved = app.store.inList("wl", v.id)
    DropdownMenu(open.value, { open.value = false }) {
        DropdownMenuItem({ Text(tr("Play")) }, { open.value = false; app.watch(v) })
        DropdownMenuItem({ Text(tr(if (saved) "Remove from Watch later" else "Save to Watch later")) }, { open.value = false; app.store.setInList("wl", v, !saved) })
        if (v.channelId.isNotEmpty()) DropdownMenuItem({ Text(v.author.ifEmpty { v.channelId }) }, { open.value = false; app.openChannel(v.channelId, v.author) })
        DropdownMenuItem({ Text(tr("Share")) }, { open.value = false; app.share(v.title, "https://www.youtube.com/watch?v=${v.id}") })
    }
}

/** Start margin shared by TV rows and headers. */
private val TV_EDGE = 40.dp

/** Tile with a centred label that runs [onClick] when clicked; it turns white while focused. */
@Composable
private fun TvMoreTile(label: String, width: Dp, onClick: () -> Unit) {
    // One source feeds both the clickable and the focus read, so focus changes recolour the tile;
    // remember keeps it across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Box(
        modifier = Modifier
            .width(width)
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(12.dp))
            .background(if (focused) Color.White else MaterialTheme.colorScheme.surfaceVariant)
            .combinedClickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label turns black while focused so it stays readable on the white background.
        Text(
            label,
            color = if (focused) Color.Black else MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * A shelf: a header followed by a horizontally scrollable row of cards.
 * Nothing is shown when [items] is empty.
 */
@Composable
fun TvShelf(
    title: String,
    items: List<Video>,
    app: AppState,
    modifier: Modifier = Modifier,
    firstFocus: FocusRequester? = null,
    onOpen: ((Video) -> Unit)? = null,
    onAll: (() -> Unit)? = null,
) {
    // Keep each id at most once so no card appears twice in a row.
    val list = items.distinctBy { it.id }
    // Checked after removing duplicates, so a title is never shown without cards.
    if (list.isEmpty()) return

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The start padding equals the row's start content padding, so the title lines up with the
        // first card.
        Text(
            title,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = TV_EDGE, top = 0.dp, end = 0.dp, bottom = 12.dp),
        )
        TvPinned(TV_EDGE) {
            // The row content is rebuilt only when one of these keys changes; otherwise the same
            // lambda is reused across recompositions.
            val content: LazyListScope.() -> Unit = remember(list, app, firstFocus, onOpen, onAll) {
                { addTvShelfItems(list, onAll, app, onOpen, firstFocus) }
            }
            // The 120.dp end padding leaves space after the last card so it can scroll in from the
            // right edge.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(start = TV_EDGE, top = 8.dp, end = 120.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                content = content,
            )
        }
    }
}

/**
 * Adds one card per video, keyed by its id, and a trailing "See all" tile when [onSeeAll] is set.
 */
private fun LazyListScope.addTvShelfItems(
    videos: List<Video>, onSeeAll: (() -> Unit)?, state: AppState, onOpen: ((Video) -> Unit)?,
    firstCardFocus: FocusRequester?,
) {
    // Compose throws if two keys match, so the list must not repeat a video id.
    items(videos, key = { it.id }) { v ->
        TvVideoCard(v, state, { onOpen?.invoke(v) ?: state.openVideo(v) }, firstCardFocus.takeIf { v.id == videos[0].id })
    }
    // Without a callback, the shelf ends at its last card.
    if (onSeeAll != null) {
        item { TvMoreTile(tr("See all"), CARD, onSeeAll) }
    }
}

/** A shelf card, [CARD] wide; [focus] is where the shelf's focus lands. */
@Composable
private fun TvVideoCard(v: Video, app: AppState, onClick: () -> Unit, focus: FocusRequester?) {
    TvCard(v, app, Modifier.width(CARD).let { if (focus != null) it.focusRequester(focus) else it }, onClick = onClick)
}

/** Home row [k]: the first row takes the landing focus, and focus in a row turns the backdrop to
 *  the row's first video. */
@Composable
private fun TvHomeRow(rows: List<Triple<String, List<Video>, (() -> Unit)?>>, app: AppState, firstRowFocus: FocusRequester, heroState: MutableState<Video?>, k: Int) {
    val (title, videos, onMore) = rows[k]
    TvShelf(title, videos, app, Modifier.onFocusChanged { if (it.hasFocus && videos.isNotEmpty()) setVideoStateAlt(heroState, videos[0]) },
        firstFocus = if (k == 0) firstRowFocus else null, onAll = onMore)
}

/**
 * The TV home: a backdrop for the focused video over a column of video rows.
 */
@Composable
fun TvHome(app: AppState) {
    val settingsState = app.store.settings.state.collectAsState()
    val settings by settingsState
    val profile = settings.profile

    // The topic picker comes first while topics are still needed, unless the home feed is off.
    // It is asked again whenever the profile changes.
    var pickingTopics by remember(profile) { mutableStateOf(!settings.homeOff && app.rec.needsTopics()) }
    if (pickingTopics) {
        // Returning here keeps the feed state and effects below out of composition until the
        // picker closes.
        TopicPicker(app) { pickingTopics = false }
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
    LaunchedEffect(lib.subs.size) { if (lib.subs.isNotEmpty() && !settings.subsFeedOff) runCatching { subFeed = app.feed.all(false) } }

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
    if (rows.isEmpty()) { if (!loading && (settings.homeOff || TvHomeCache.at != 0L || error != null)) { val e = error; if (e != null) Problem(e) { scope.launch { tvHomeLoad(loadingState, settingsState, errorState, app, noShorts) } } else FeedOff(tr("The home feed is off"), tr("Search for what you came for, or open your subscriptions.")) { Icon(Icons.Outlined.Search, contentDescription = null) } } else Busy(Modifier.fillMaxSize()); return }
    val firstRowFocus = remember { FocusRequester() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val heroH = maxHeight * 0.48f        // top panel: hero text and search pill

        // Backdrop in the top-right area; the crossfade is skipped on weak devices, and so is the
        // high-res image.
        backdrop?.let { focused ->
            Crossfade(targetState = focused.id, modifier = Modifier.align(Alignment.TopEnd).fillMaxWidth(0.72f).height(maxHeight * 0.66f), animationSpec = tween(if (lowMem) 0 else Motion.LONG)) { id ->
                Box(Modifier.fillMaxSize()) {
                    AsyncImage("https://i.ytimg.com/vi/$id/hqdefault.jpg", null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    // The high-res image is drawn over the small one, which shows until it loads.
                    if (!lowMem) AsyncImage("https://i.ytimg.com/vi/$id/maxresdefault.jpg", null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
        }
        // Scrims over the backdrop: solid toward the text, clear over the thumbnail.
        val bg = MaterialTheme.colorScheme.background
        val backdropHeight = maxHeight * 0.66f
        Box(Modifier.align(Alignment.TopEnd).fillMaxWidth(0.72f).height(backdropHeight).background(Brush.horizontalGradient(0f to bg, 0.38f to bg.copy(alpha = 0.55f), 1f to Color.Transparent)))
        Box(Modifier.align(Alignment.TopEnd).fillMaxWidth(0.72f).height(backdropHeight).background(Brush.verticalGradient(0.45f to Color.Transparent, 1f to bg)))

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
                    items(rows.size, key = { k -> "${rows[k].first}$k" }) { k -> TvHomeRow(rows, app, firstRowFocus, heroState, k) }
                    if (loading) item { Busy(Modifier.height(72.dp)) }
                }
            }
        }
    }
    // The short delay lets the first row compose before focus is requested. runCatching absorbs
    // the throw when the requester is not yet attached to a focusable.
    LaunchedEffect(rows.isNotEmpty()) { delay(120); runCatching { firstRowFocus.requestFocus() } }
}

private fun tvHomeFlag(state: MutableState<Boolean>) = state.value

private fun setTvHomeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun tvHomeLoading(state: MutableState<Boolean>) = state.value

private fun setTvHomeLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun tvHomeMessage(state: MutableState<String?>) = state.value

private fun setTvHomeMessage(state: MutableState<String?>, value: String?) { state.value = value }

suspend fun tvHomeLoad(
    loading: MutableState<Boolean>,
    settings: State<Settings>,
    message: MutableState<String?>,
    app: AppState,
    noShorts: Boolean,
) {
        // Returns without doing anything while a load is running or when the home feed is turned
        // off in settings.
        if (tvHomeLoading(loading) || readSettingsState(settings).homeOff) return
        setTvHomeLoading(loading, true)
        setTvHomeMessage(message, null)
        try {
            // coroutineScope makes a failure of the main feed cancel the topic fetches and reach
            // the catch below.
            coroutineScope {
                val topics = listOf("Music", "Live", "Gaming")
                // Topic fetches start before the main feed so they run at the same time. A failed
                // topic becomes an empty list, so it cannot fail the whole load.
                val topicJobs = topics.map { topic ->
                    async {
                        TvHomeLoadTopicLambda(topic)(this)
                    }
                }
                val base = if (!app.discover) app.rec.home(48) else app.rec.discover(48)
                // The caches are cleared only after the main feed has arrived, so a failed load
                // keeps the previous content.
                TvHomeCache.rec.clear()
                // Shorts are dropped here only when noShorts is set. Topic rows always drop them.
                TvHomeCache.rec.addAll(base.filterNot { noShorts && it.short })
                TvHomeCache.topics.clear()
                // Topic rows drop shorts and members-only videos, then rows left empty.
                TvHomeCache.topics.addAll(
                    topicJobs.map { it.await() }
                        .map { (topic, videos) -> topic to videos.filter { !it.short && !it.members } }
                        .filter { it.second.isNotEmpty() }
                )
                // Set only after both caches are filled.
                TvHomeCache.at = Sys.nowMs()
            }
        } catch (e: Exception) {
            setTvHomeMessage(message, e.message ?: tr("Something went wrong"))
        } finally { setTvHomeLoading(loading, false) }
}

private fun tvHomeVideos(state: MutableState<List<Video>>) = state.value

private fun openTopic(state: AppState, s: String) { state.go(Screen.Topic(s)) }

private fun openTopicRow(state: AppState, s: String) { state.go(Screen.Topic(s)) }

private fun tvHomeVideo(state: MutableState<Video?>) = state.value

private fun tvHomeSelectedVideo(state: MutableState<Video?>) = state.value

private fun launchTvHomeLoad(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    settings: State<Settings>,
    message: MutableState<String?>,
    app: AppState,
    noShorts: Boolean,
) {
    scope.launch {
        tvHomeLoad(loading, settings, message, app, noShorts)
    }
}

@Composable
private fun tvHomeShelfItem(
    list: List<Triple<String, List<Video>, () -> Unit>>,
    state: AppState,
    requester: FocusRequester?,
    heroState: MutableState<Video?>,
    scope: LazyItemScope,
    index: Int,
) {
    val (title, videos, onMore) = list[index]
    // Only the first shelf takes the initial focus requester.
    val onVideoClick = remember { { video: Video -> setVideoStateAlt(heroState, video) } }
    TvShelf(title, videos, state, firstFocus = if (index == 0) requester else null, onOpen = onVideoClick, onAll = onMore)
}

@Composable
private fun TvHeroText(state: AppState, video: Video, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (video.channelId.isNotEmpty() || video.author.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val av = channelAvatar(state, video.channelId, video.avatar)
                // The avatar is skipped when no image is found, and the author name then sits
                // flush left.
                if (av.isNotEmpty()) Avatar(av, 28, Modifier.padding(end = 10.dp))
                Text(video.author, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Text(titleOf(video, state), fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 10.dp))
        // Empty parts are dropped before joining, so the separator never dangles: "A" plus ""
        // gives "A", and "A" plus "B" gives "A  ·  B". Live videos show the LIVE label instead of
        // a duration.
        val subline = listOf(video.subline(state.store.settings.value.calm, false),
            if (video.live) tr("LIVE") else duration(video.lengthSec)).filter { it.isNotEmpty() }.joinToString("  ·  ")
        // When both parts are empty, the line and its top padding are skipped.
        if (subline.isNotEmpty())
            Text(subline, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
                modifier = Modifier.padding(top = 8.dp))
    }
}

@Composable
private fun TvSearchPill(state: AppState, modifier: Modifier) {
    // One remembered source is shared by the clickable and the focus collector, so the focus the
    // pill receives drives its colours and survives recomposition.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Row(
        modifier
            .height(44.dp)
            .widthIn(min = 260.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(if (focused) Color.White else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.85f))
            .combinedClickable(
                interactionSource = source,
                indication = null,
                onClick = remember(state) { { state.go(Screen.Search()) } },
            )
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Sym.search.outline, null, Modifier.size(22.dp),
            tint = if (focused) Color.Black else MaterialTheme.colorScheme.onSurfaceVariant)
        Text(tr("Search"), Modifier.padding(start = 12.dp),
            color = if (focused) Color.Black else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
    }
}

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
    header = {
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(tr("Subscriptions"), fontSize = 26.sp, fontWeight = FontWeight.SemiBold,
          modifier = Modifier.padding(start = 4.dp, top = 20.dp, bottom = 10.dp))
        TvPinned {
          LazyRow(
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
          ) {
            // Keying by channel id keeps each bubble's identity when the order changes.
            items(orderedSubs, key = { it.key }) { (channelId, sub) ->
              val av = channelAvatar(app, channelId, "")
              TvChannelBubble(
                sub.name,
                av,
                if (av.isEmpty()) Sym.account else null,
                { app.openChannel(channelId, sub.name) },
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

private fun tvSubsVideos(s: androidx.compose.runtime.MutableState<List<Video>>) = s.value
private fun tvSubsFlag(s: androidx.compose.runtime.MutableState<Boolean>) = s.value
private fun setTvSubsFlag(s: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { s.value = v }

/**
 * TV channel bubble: a 72dp circular avatar with the channel name beneath.
 * NOT a card, NOT a thumbnail-shaped rectangle. On focus it lifts (scales up)
 * and gains a white ring, matched by the text colour.
 */
@Composable
internal fun TvChannelBubble(
    name: String,
    avatarUrl: String,
    symbol: Symbol? = null,
    onClick: () -> Unit,
) {
    // One interaction source feeds both the clickable and the focus state, so focus gained by the
    // clickable drives scale, ring and text colour.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Focus animates the scale between 1.0 and 1.1 over 150 ms.
    val scale by animateFloatAsState(if (focused) 1.1f else 1.0f, tween(Motion.SHORT))

    // Scaling happens in graphicsLayer, so the lift never changes layout size and neighbouring
    // bubbles don't move; at 1.1 the 72dp avatar draws at about 79dp inside the 92dp column. With
    // indication null there is no ripple, so focus shows only through scale, ring and text colour.
    Column(
        modifier = Modifier
            .width(92.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .combinedClickable(interactionSource = interaction, indication = null, onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clip comes before background so the fill is circular; the ring is added only while
        // focused.
        val avatarMod = Modifier
            .size(72.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .let { if (focused) it.border(3.dp, Color.White, CircleShape) else it }
        Box(modifier = avatarMod, contentAlignment = Alignment.Center) {
            // A given symbol takes the place of the Avatar.
            if (symbol != null) {
                Icon(symbol.outline, null, Modifier.size(28.dp))
            } else {
                Avatar(avatarUrl, 72)
            }
        }
        // One line with an ellipsis keeps every bubble the same height whatever the name length.
        Text(
            name,
            modifier = Modifier.padding(top = 8.dp),
            fontSize = 12.sp,
            color = if (focused) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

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
                        TvShelf(label, list, state, onAll = open,
                            firstFocus = if (idx == 0) firstCard else null)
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

// Small helpers that read and write Compose state holders for the TV browse screens.

private fun readMoreTileFlag(state: State<Boolean>): Boolean = state.value
private val readSettingsState: (State<Settings>) -> Settings = { it.value }
private val readLibraryState: (State<Library>) -> Library = { it.value }
private val setStringState: (MutableState<String>, String) -> Unit = { s, v -> s.value = v }
/**
 * The holder keeps the list it is given; changes made to that list afterwards are not a new
 * assignment.
 */
private val setVideoListState: (MutableState<List<Video>>, List<Video>) -> Unit = { s, v -> s.value = v }
/**
 * Passing null clears the held video.
 */
private fun setVideoState(state: MutableState<Video?>, video: Video?) { state.value = video }
/**
 * Takes a non-null Video, so unlike setVideoState this can never clear the holder back to null.
 */
private fun setVideoStateAlt(state: MutableState<Video?>, video: Video) { state.value = video }

private fun readSearchPillFlag(state: State<Boolean>): Boolean = state.value
private val readSubsLibraryState: (State<Library>) -> Library = { it.value }
private val setSubsVideosState: (MutableState<List<Video>>, List<Video>) -> Unit = { s, v -> s.value = v }

private fun readBubbleFlag(state: State<Boolean>): Boolean = state.value
private fun readBubbleAlpha(state: State<Float>): Float = state.value
private val readLibraryScreenState: (State<Library>) -> Library = { it.value }
