/*
 * Builds the hero home page: HomeFeed routes to Home2 or to the plain grid, and Home2 splits the
 * feed's videos into up to five picks, up to three single-channel shelves and the remaining rows.
 * The pager state is shared by the blurred Backdrop and the Picks carousel, so the backdrop
 * follows the current page. The active dot's fill animation drives auto-advance: once it fills,
 * the pager moves to the next page. One lazy list state watches scrolling and calls onEnd near the
 * bottom. A remembered `seen` set is shared by every shelf and row.
 */
package app.daldeno.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Item
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import app.daldeno.engine.Video
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import java.util.HashMap
import java.util.HashSet
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.daldeno.engine.Sys
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.painterResource
import app.daldeno.R
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.State
import app.daldeno.data.Taste
import app.daldeno.data.WatchStats
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow

/**
 * How long each pick stays on screen, in milliseconds: the active dot fills linearly over this
 * time, and then the pager advances.
 */
private const val PICK_MS = 7000L

// Look 3 outside discover mode and off TV gets the hero layout; everything else uses the grid.
@Composable
fun HomeFeed(
    items: List<Item>,
    app: AppState,
    loading: Boolean,
    onEnd: suspend () -> Unit,
    hero: Boolean,
    header: @Composable () -> Unit,
    onRefresh: (suspend () -> Unit)? = null,
) {
    val cycling = LocalLook.current == 3 && !app.discover && !app.platform.tv
    // Only ItemGrid receives the hero flag; Home2 builds its own carousel regardless of it.
    if (cycling) Home2(app, items, loading, onEnd, header, onRefresh)
    else ItemGrid(items, app, null, null, loading, onEnd, false, header, false, hero, onRefresh)
}

// The hero home: the picks carousel (the first five videos) over their blurred backdrop, a shelf
// for each channel with three or more of the rest, then rows of cards; more near the end.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Home2(
    app: AppState,
    items: List<Item>,
    loading: Boolean,
    onEnd: suspend () -> Unit,
    header: @Composable () -> Unit,
    onRefresh: (suspend () -> Unit)?,
) {
    val compact = LocalCompact.current
    // Non-video items are dropped here, so picks, shelves and rows only ever hold Video entries.
    val videos = items.filterIsInstance<Video>()
    // At most five picks; with no videos this is empty and the pager has zero pages.
    val picks = videos.take(5)
    // groupBy keeps channels in order of first appearance, so the first three qualifying channels
    // become shelves and blank channel ids never do. For example, after the picks, channels A, A,
    // B, A, B, B, C give shelves A and B with three videos each, while C's single video goes to
    // the rest. Each shelf's title is its first video's author.
    val shelves = videos.drop(picks.size).groupBy { it.channelId }.filter { it.key.isNotEmpty() && it.value.size >= 3 }
        .entries.take(3).map { (id, vs) -> Shelf(id, vs.first().author, vs) }
    // Only videos actually placed on a shelf are excluded from the rest. A fourth qualifying
    // channel, beyond the cap of three, keeps its videos in the rows.
    val shelved = shelves.flatMap { sh -> sh.videos.map { it.id } }.toSet()
    val rest = videos.drop(picks.size).filter { it.id !in shelved }
    // Titles are keyed by each shelf's key; ShelfItem falls back to an empty title when a key is
    // missing.
    val titles = HashMap(shelves.associate { it.key to it.title })
    // Remembered across recompositions and handed to every arrive modifier for both shelves and
    // rows, so anything recorded there persists while this screen stays composed.
    val seen = remember { HashSet<String>() }
    val list = rememberLazyListState()
    // The page count lambda reads picks.size on demand, so the pager follows a picks list that
    // changes between compositions.
    val pager = rememberPagerState { picks.size }
    val scope = rememberCoroutineScope()
    var refreshing by remember { mutableStateOf(false) }
    // snapshotFlow emits only when the last visible index changes. onEnd runs once that index is
    // within three of the total count. With 40 entries, reaching index 37 triggers it. Because
    // onEnd suspends inside collect, the next index change is handled only after it returns.
    LaunchedEffect(list) {
        snapshotFlow { list.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { if (it >= list.layoutInfo.totalItemsCount - 3) onEnd() }
    }
    val body: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize()) {
            // getOrNull yields null when there are no picks, so the backdrop then shows only its
            // gradient.
            Backdrop(picks.getOrNull(pager.currentPage)?.thumb, Modifier.fillMaxWidth().height(420.dp))
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // The caller's header comes first, with the carousel under it only when there is
                // at least one pick; the pager's side padding matches the page gap.
                val head: @Composable () -> Unit = { header(); if (picks.isNotEmpty()) Picks(app, picks, pager, if (compact) 16.dp else 28.dp) }
                // Passing this BoxWithConstraints scope gives homeBoxContent the measured maximum
                // width it needs to count columns.
                homeBoxContent(compact, list, head, app, shelves, seen, titles, rest, loading, this)
            }
        }
    }
    // Without onRefresh there is no pull gesture. With it, the refreshing flag is set before the
    // call and cleared in finally, so the indicator stops even when onRefresh throws.
    if (onRefresh == null) body()
    else PullToRefreshBox(refreshing, { scope.launch { refreshing = true; try { onRefresh() } finally { refreshing = false } } },
        Modifier.fillMaxSize()) { body() }
}

// Blurred, crossfading thumbnail backdrop that fades into the theme background.
@Composable
fun Backdrop(thumb: String?, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val bg = MaterialTheme.colorScheme.background
    // The theme counts as dark when its background luminance is below one half; a dark theme gets
    // a stronger image alpha (.62 against .42).
    val dark = bg.luminance() < 0.5f
    Box(modifier) {
        // Crossfade is keyed on the thumbnail URL, so each new page fades over 900 ms and a null
        // URL fades to the gradient alone.
        Crossfade(thumb, Modifier.matchParentSize(), animationSpec = tween(900)) { t ->
            if (t != null) {
                // The image is requested at 32 by 24 pixels because the 48dp blur removes all
                // detail anyway.
                AsyncImage(ImageRequest.Builder(ctx).data(t).size(32, 24).build(), null,
                    Modifier.fillMaxSize().blur(48.dp), contentScale = ContentScale.Crop,
                    alpha = if (dark) .62f else .42f)
            }
        }
        // vertical fade so the image dissolves into the background
        Box(Modifier.matchParentSize().background(Brush.verticalGradient(
            0f to bg.copy(alpha = .15f),
            .50f to bg.copy(alpha = .6f),
            1f to bg,
        )))
    }
}

// fades and slides the content up into place whenever key changes
@Composable
fun Modifier.riseIn(key: Any): Modifier {
    // The Animatable is recreated when key changes, so the animation restarts from zero for each
    // new key.
    val a = remember(key) { Animatable(0f) }
    LaunchedEffect(key) { a.animateTo(1f, tween(480, easing = Motion.out)) }
    // The offset shrinks as the value rises: at 0 the content sits 36dp low and transparent, and
    // at 0.5 it sits 18dp low at half alpha.
    return this.graphicsLayer { alpha = a.value; translationY = (1f - a.value) * 36.dp.toPx() }
}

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
  shelfTitles: HashMap<String, String>,
  videos: List<Video>,
  loading: Boolean,
  box: BoxWithConstraintsScope,
) { val gap = if (compact) 16.dp else 28.dp
  // Videos per row: as many 320dp columns as fit in the padded width, at least one.
  val per = if (compact) 1 else ((box.maxWidth - gap * 2) / 320.dp).toInt().coerceAtLeast(1)
  // With a 1000dp box and a 28dp gap, (1000 − 56) / 320 = 2.95, which truncates to 2 cards per
  // row; compact layouts always use one.
  LazyColumn(modifier = Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 32.dp)) {
    // Stable string keys let the lazy list keep each entry's state and scroll position when the
    // content around it changes.
    item(key = "head") {
      Column(modifier = Modifier.padding(horizontal = if (compact) 0.dp else gap - 12.dp)) {
        header()
      }
    }
    // The greeting is shown only on touch or TV platforms.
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
        ShelfItem(shelf, index, seen, appState, shelfTitles, gap)
      }
      // The shorts shelf follows the first shelf.
      if (index == 0) item(key = "shorts") {
        ShortsShelf(appState, gap)
      }
    }
    // With no shelves, the shorts shelf still appears once. The two "shorts" items can never both
    // exist, because index 0 occurs only when shelves is non-empty, and LazyColumn requires unique
    // keys.
    if (shelves.isEmpty()) item(key = "shorts") {
      ShortsShelf(appState, gap)
    }
    // The "More for you" heading is emitted only when rows will follow it.
    if (videos.isNotEmpty()) {
      item(key = "more") {
        Heading(tr("More for you"), gap)
      }
    }
    // chunked leaves a shorter final row: 7 videos at 3 per row give rows of 3, 3 and 1.
    val rows: List<List<Video>> = videos.chunked(per)
    // Each row is keyed by its first video's id, so a change in the per-row count regroups the
    // rows and gives them new keys.
    items(count = rows.size, key = { "row:" + rows[it].first().id }) {
      ShelfRowItems(compact, gap, rows, seen, per, appState, it)
    }
    // The spinner sits after the last row while more items load, inside the same scrolling list.
    if (loading) item(key = "busy") {
      Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
      }
    }
  }
}

@Composable
private fun LazyItemScope.ShelfItem(shelf: Shelf, index: Int, seen: HashSet<String>, state: AppState, shelfTitles: HashMap<String, String>, gap: Dp) {
    // The arrive key and index mirror the lazy item key, so a shelf is recorded in seen under the
    // same name the list uses.
    Column(Modifier.arrive("shelf:${shelf.key}", index, seen)) {
        // A missing title shows as an empty heading rather than skipping the shelf.
        ShelfRow(state, shelfTitles[shelf.key] ?: "", shelf.videos, gap)
    }
}

@Composable
private fun LazyItemScope.ShelfRowItems(
    compact: Boolean,
    sideGap: Dp,
    rows: List<List<Video>>,
    seen: HashSet<String>,
    maxCols: Int,
    state: AppState,
    rowIndex: Int,
) {
    // rowIndex comes from the lazy items call, so it is always within rows.
    val row = rows[rowIndex]
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = if (compact) 0.dp else sideGap - 5.dp)
            .arrive("row:${row.first().id}", rowIndex, seen),
        verticalAlignment = Alignment.Top,
    ) {
        // Every card gets an equal weight, so widths are the row width divided by maxCols, not by
        // this row's size.
        row.forEach { v ->
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { GlassCard(v, state, scale = true) }
        }
        // A final row of one card at three per row adds two spacers, keeping the card at a third
        // of the width, level with the rows above.
        repeat(maxCols - row.size) { Spacer(Modifier.weight(1f)) } // equal width; leaves empty space at the line end
    }
}

/** Time-of-day greeting plus today's watch time. */
@Composable private fun Greeting(state: AppState, gap: Dp) {
    // collectAsState recomposes the greeting whenever the stats change.
    val watchStats by state.store.stats.state.collectAsState()
    val stats = watchStats.days[Sys.today()]
    // Today's video and music totals are summed and divided by 60 with integer division, so 119
    // gives 1; no entry for today gives 0.
    val playedMin = stats?.let { (it.video + it.music) / 60 } ?: 0L
    val hour = Sys.hour()
    // Hours 5–10, 11–16 and 17–21 get their own greetings. Every other hour, 22 through 4, falls
    // to "Still up?".
    val hello = when {
        hour in 5..10 -> tr("Good morning")
        hour in 11..16 -> tr("Good afternoon")
        hour in 17..21 -> tr("Good evening")
        else -> tr("Still up?")
    }
    Column(Modifier.padding(start = gap, top = 6.dp, end = gap, bottom = 14.dp)) {
        Text(hello, fontSize = if (LocalCompact.current) 26.sp else 32.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.8).sp)
        // With no watch time today, a general line replaces the time text.
        Text(
            if (playedMin > 0) tr("You've watched {t} today").replace("{t}", minutesText(playedMin))
            else tr("Here's what's new for you"),
            Modifier.padding(top = 2.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Your strongest interest words as tappable chips that search the term; shown only when there are any. */
@Composable private fun Words(state: AppState, gap: Dp) {
    // Collected as state, so the chips update whenever the taste data changes.
    val taste by state.store.taste.state.collectAsState()
    val kw = taste.kw
    // Recomputed only when the keyword map changes, not on every recomposition.
    val words = remember(kw) {
        val seen = ArrayList<String>()
        // Strongest words first, skipping any that overlap a word already taken, at most 8.
        for (w in taste.kw.entries.filter { it.value > 0.5 }.sortedByDescending { it.value }) {
            val name = w.key
            // Overlap is a plain substring test in both directions. If "game" is taken first,
            // "games" is skipped because it contains "game", and "me" would be skipped too.
            if (seen.any { name.contains(it) || it.contains(name) }) continue
            seen.add(name)
            // The loop stops as soon as eight words are kept.
            if (seen.size == 8) break
        }
        seen
    }
    // Returning before the heading means no section, heading included, appears without words.
    if (words.isEmpty()) return
    Heading(tr("Your interests"), gap)
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = gap),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        for (w in words) {
            // Tapping a chip opens the search screen with that word as the query.
            Text("#$w", Modifier.clip(RoundedCornerShape(50)).background(accentSoft).clickable { state.go(Screen.Search(w)) }
                .padding(horizontal = 14.dp, vertical = 8.dp), style = MaterialTheme.typography.labelLarge)
        }
    }
}

// Picks carousel: a horizontal pager of videos, with previous and next buttons and
// a row of page indicator dots.
@Composable
private fun Picks(state: AppState, picks: List<Video>, pager: PagerState, gap: Dp) {
    // Compact layouts drop the arrow buttons and leave only the dots.
    val compact = LocalCompact.current
    val scope = rememberCoroutineScope()
    Column {
        // The horizontal padding gap lets neighbouring pages show at both edges; each page is 2 × gap
        // narrower than the pager.
        HorizontalPager(
            state = pager,
            contentPadding = PaddingValues(horizontal = gap),
            pageSpacing = 14.dp,
        ) { page -> Pick(state, picks[page], page, picks.size) }
        Row(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!compact) {
                IconButton(onClick = { picksPrevious(scope, pager, picks) }) {
                    Icon(
                        painterResource(R.drawable.ic_chevron_left), null,
                        Modifier.size(26.dp), tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
            // Pager indicator: the active dot widens and fills over seven seconds
            // while its page is shown.
            picks.indices.forEach { i ->
                val active = pager.currentPage == i
                // The active dot animates from 7dp to 30dp wide, and the others shrink back as the
                // page changes.
                val width by animateDpAsState(if (active) 30.dp else 7.dp, tween(Motion.MEDIUM))
                Box(
                    Modifier
                        .padding(horizontal = 3.dp).height(7.dp).width(width)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.22f))
                        .clickable { picksDot(scope, pager, i) },
                ) {
                    if (active) {
                        // Both the fill and the effect are keyed on currentPage, so any page
                        // change, swipe or tap included, restarts the fill from zero and cancels
                        // the pending advance.
                        val fill = remember(pager.currentPage) { Animatable(0f) }
                        LaunchedEffect(pager.currentPage) {
                            // The fill grows linearly from 0 to 1 across the whole pick duration.
                            fill.animateTo(1f, tween(PICK_MS.toInt(), easing = LinearEasing))
                            // The cycle never ends, so each turn is an infinite animation frame, which
                            // a UI test's animation policy cancels so that the screen can go idle.
                            if (picks.size > 1) {
                                withInfiniteAnimationFrameMillis {}
                                // The next page wraps around: with five picks, page 4 moves to (4
                                // + 1) % 5 = 0.
                                pager.animateScrollToPage((pager.currentPage + 1) % picks.size)
                            }
                        }
                        // With a single pick, the dot is drawn fully filled and the auto-advance
                        // never runs.
                        Box(
                            Modifier.fillMaxHeight()
                                .fillMaxWidth(if (picks.size > 1) fill.value else 1f)
                                .clip(CircleShape).background(accent),
                        )
                    }
                }
            }
            if (!compact) {
                IconButton(onClick = { picksNext(scope, pager, picks) }) {
                    Icon(
                        painterResource(R.drawable.ic_chevron_right), null,
                        Modifier.size(26.dp), tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}

@Composable
private fun Pick(
    state: AppState,
    v: Video,
    i: Int,
    total: Int,
) {
    val compact = LocalCompact.current
    val shape = RoundedCornerShape(if (compact) 24.dp else 30.dp)
    // The calm setting only changes how the details line is built.
    val calm = state.store.settings.value.calm
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(if (compact) 16f / 9f else 2.5f)
            .clip(shape)
            .tvClickable(shape, onClick = { state.watch(v) }),
        contentAlignment = Alignment.TopStart,
    ) {
        Img(v.thumb, Modifier.fillMaxSize())
        // On wide layouts the high-resolution thumbnail is drawn over the small one in the same
        // box.
        if (!compact) Img(v.thumbHigh, Modifier.fillMaxSize())
        Box(
            Modifier.matchParentSize().background(
                if (compact) {
                    // The gradient sits under the text: compact cards darken toward the bottom,
                    // and wide cards darken from the left edge where the text column starts.
                    Brush.verticalGradient(0.3f to Color.Transparent, 1f to Color(0xE6000000))
                } else {
                    Brush.horizontalGradient(0f to Color(0xE6000000), 0.55f to Color(0x66000000), 1f to Color.Transparent)
                },
            ),
        )
        Column(
            Modifier.align(Alignment.BottomStart)
                .padding(start = if (compact) 16.dp else 36.dp, end = 16.dp, bottom = if (compact) 14.dp else 32.dp)
                .widthIn(max = 620.dp),
        ) {
            // The page label counts from one, so i = 1 with five picks reads "2/5".
            Text(
                tr("Today's pick") + "  ${i + 1}/$total",
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0x40FFFFFF))
                        .padding(horizontal = 9.dp, vertical = 3.dp),
            )
            // The title is capped at two lines and ellipsized.
            Text(
                titleOf(v, state),
                color = Color.White,
                fontSize = if (compact) 18.sp else 32.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = if (compact) 23.sp else 38.sp,
                letterSpacing = (-0.5).sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 8.dp),
            )
            Text(
                details(v, state, calm),
                color = Color(0xCCFFFFFF),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
            if (!compact) {
                Row(Modifier.padding(top = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = { state.watch(v) },
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 10.dp),
                    ) {
                        Icon(Icons.Filled.PlayArrow, null, Modifier.size(18.dp))
                        Text(tr("Watch"), Modifier.padding(start = 6.dp), fontWeight = FontWeight.ExtraBold)
                    }
                    // The channel chip is shown only when the video has a channel id to open.
                    if (v.channelId.isNotEmpty()) {
                        Row(
                            Modifier
                                .padding(start = 14.dp)
                                .clip(RoundedCornerShape(50))
                                .background(Color(0x33FFFFFF))
                                .clickable { onChannelClick(state, v) }
                                .padding(start = 4.dp, top = 4.dp, end = 14.dp, bottom = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The avatar is drawn at size 30 inside the pill-shaped channel chip.
                            Avatar(channelAvatar(state, v.channelId, v.avatar), 30)
                            Spacer(Modifier.width(8.dp))
                            Text(v.author, color = Color.White, maxLines = 1, style = MaterialTheme.typography.labelLarge)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ShelfRow(state: AppState, title: String, list: List<Video>, gap: Dp) {
    val compact = LocalCompact.current
    val rowState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Shelf cards have a fixed width, 250dp compact and 300dp wide, and the row scrolls sideways.
    val width = (if (compact) 250 else 300).dp
    val calm = state.store.settings.value.calm
    Heading(title, gap) {
        // Scroll buttons are only shown on wide layouts
        if (!compact) {
            // animateScrollBy works in pixels, so each press moves 700 px regardless of card width
            // or density.
            IconButton(onClick = { scope.launch { rowState.animateScrollBy(-700f) } }) {
                BackIcon()
            }
            IconButton(onClick = { scope.launch { rowState.animateScrollBy(700f) } }) {
                ForwardIcon()
            }
        }
    }
    LazyRow(
        state = rowState,
        contentPadding = PaddingValues(horizontal = gap),
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Items are keyed by video id, so a duplicate id within one shelf would break the lazy
        // row's unique-key rule.
        items(list.size, key = { list[it].id }, contentType = { null }) { index ->
            val video = list[index]
            VideoCard(
                video = video,
                onClick = { state.play(list, index) },
                onAuthorClick = { openChannel(state, video) },
                modifier = Modifier.width(width),
                dim = if (calm) index.let { it > 0 && list[it - 1].channelId == video.channelId } else false
            )
        }
    }
}

private fun openChannel(state: AppState, video: Video) {
    // The channel screen is opened with the video's channel id and author name.
    state.go(Screen.Channel(video.channelId, video.author))
}

private fun greetingStats(state: State<WatchStats>): WatchStats {
    // Returns the collected watch stats unchanged.
    return state.value
}

private fun wordsTaste(state: State<Taste>): Taste {
    // Returns the collected taste data unchanged.
    return state.value
}

private fun pickWidth(state: State<Dp>): Float {
    // Returns the raw float of the Dp and drops its unit.
    return state.value.value
}
