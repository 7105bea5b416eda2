/*
 * Shows an endless vertical feed of Shorts and ties paging, stream loading, playback and interest
 * learning together. ShortsScreen keeps the growing video list, a cache of resolved streams by id,
 * the fetches still in flight, and the page on screen. A snapshotFlow over the pager's current
 * page drives each page change in turn: teach the model from the page left, load more near the
 * end, prefetch neighbours, then load the player. ShortPage draws one page with its gestures,
 * overlays, action rail and comments sheet, while Heart and RoundAction animate small pieces. The
 * internal top-level functions repeat those steps with the state passed in as holders.
 */
package app.daldeno.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Details
import app.daldeno.engine.Stream
import app.daldeno.engine.Sys
import app.daldeno.engine.Video
import app.daldeno.engine.YouTube
import app.daldeno.rec.Learn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * A vertical pager of Shorts, resolving the streams of the pages around the
 * one on screen.
 */
@Composable
fun ShortsScreen(app: AppState) {
    // Pages in order; the pager's page count lambda reads this list's size, so appending here adds
    // pages.
    val list = remember { mutableStateListOf<Video>() }
    // Read only while the list is empty; once any page exists, load failures are no longer shown.
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val player = app.player

    // Appends the next batch of Shorts that the list doesn't hold yet.
    suspend fun more() {
        // A call made while a batch is loading returns at once, so repeated page changes near the
        // end start only one request.
        if (loading) return
        loading = true
        try {
            // Asks for 10 and passes the ids already held so the recommender can skip them; the
            // filter below drops any that still repeat a listed id.
            val got = app.rec.shorts(10, list.map { it.id }.toSet())
            list.addAll(got.filter { n -> list.none { it.id == n.id } })
            // An empty batch on an empty list shows "No Shorts found"; any non-empty list clears
            // the error.
            error = if (list.isEmpty()) tr("No Shorts found") else null
        } catch (e: Exception) {
            // With pages already listed, a failed batch is dropped silently and the feed keeps
            // what it has.
            if (list.isEmpty()) error = e.message ?: tr("Something went wrong")
        } finally {
            loading = false
        }
    }

    // Runs once: a Short handed over in app.shortFirst becomes page 0 and is cleared so it is not
    // added again, then the first batch loads behind it.
    LaunchedEffect(Unit) {
        app.shortFirst?.let {
            list += it
            app.shortFirst = null
        }
        more()
    }
    // The lambda is read again as the list grows, so new batches extend the pager without
    // recreating it.
    val pager = rememberPagerState { list.size }

    // Streams resolved so far, and the fetches still in flight, by video id.
    val streams = remember { mutableStateMapOf<String, Stream>() }
    // Plain map, not snapshot state: composition never reads it, only streamOf and ahead do.
    val fetching = remember { HashMap<String, Deferred<Result<Stream>>>() }
    // The page currently on screen and when it started: what the interest
    // model is taught on leaving it.
    var current by remember { mutableStateOf<Video?>(null) }
    // Set from Sys.nowMs() on each page change; learnFrom turns the difference into seconds.
    var watchStart by remember { mutableStateOf(0L) }

    // One fetch per id at a time; the result is kept in streams.
    suspend fun streamOf(id: String): Stream {
        // A resolved stream returns without suspending or touching fetching.
        streams[id]?.let { return it }
        // getOrPut makes a second caller for the same id await the same Deferred instead of
        // starting another request; runCatching keeps a failure inside the Result, and getOrThrow
        // rethrows it to every awaiting caller.
        val d = fetching.getOrPut(id) { scope.async { runCatching { YouTube.stream(id) } } }
        return try {
            d.await().getOrThrow().also { streams[id] = it }
        } finally {
            // Removed on success and on failure alike, so a failed id is fetched again on its next
            // call while a resolved one is served from streams.
            fetching.remove(id)
        }
    }

    fun ahead(page: Int) {
        // Next page, the one after, then the previous one; on page 0 the -1 index makes getOrNull
        // return null and is skipped.
        for (at in listOf(page + 1, page + 2, page - 1)) {
            val n = list.getOrNull(at) ?: continue
            // Skips ids already resolved or being fetched, so a page change never doubles a
            // request.
            if (n.id in streams || n.id in fetching) continue
            // Prefetch failures are swallowed; the on-screen load calls streamOf again and reports
            // its own error.
            scope.launch { runCatching { streamOf(n.id) } }
        }
    }

    /** Teach the interest model from a watched Short. */
    fun learnFrom(video: Video) {
        // Keywords and length come from the stream, so a page whose stream never resolved teaches
        // nothing.
        val stream = streams[video.id] ?: return
        // Only a video the player still holds is taught, so a page that was flicked past before it
        // loaded is skipped.
        if (player.state.value.videoId != video.id) return
        // Example: watchStart 10_000 and now 17_500 give 7.5 seconds.
        val seconds = (Sys.nowMs() - watchStart) / 1000.0
        // The video is passed with the stream's author and channel filled in, and the length is
        // floored at 1.0 so a zero length still passes a positive value.
        Learn.learn(
            app.store,
            video.copy(author = stream.author, channelId = stream.channelId),
            stream.keywords,
            seconds,
            stream.lengthSec.toDouble().coerceAtLeast(1.0),
            app.store.inList("likes", video.id),
            app.store.inList("dislikes", video.id),
            true,
        )
    }

    /** Move the pager to the neighbouring Short, animated. */
    fun go(delta: Int) {
        // Clamped to the list: with 5 Shorts on page 4, delta 1 gives 5, clamped to 4, equal to
        // the current page, so nothing scrolls; an empty list clamps to 0.
        val to = (pager.currentPage + delta).coerceIn(0, maxOf(0, list.size - 1))
        if (to != pager.currentPage) scope.launch { pager.animateScrollToPage(to) }
    }

    // Keyed on the pager, so this runs for the screen's whole life; collection is sequential, so
    // each emission is handled only after the previous one's body, including its stream await,
    // returns.
    LaunchedEffect(pager) {
        // The pair changes when the page moves and also when the list fills in the video at that
        // page, such as the first batch arriving.
        snapshotFlow { pager.currentPage to list.getOrNull(pager.currentPage) }
            .collect { (page, video) ->
                current?.let { if (it.id != video?.id) learnFrom(it) }
                // The page being left was taught just above, before current is overwritten here;
                // swapping these would teach the new page instead.
                current = video
                // The clock restarts only when a video is on screen.
                if (video != null) watchStart = Sys.nowMs()
                // Within three pages of the end loads another batch: with 10 Shorts, page 7
                // triggers it. It is launched apart so this collector does not wait for it.
                if (page >= list.size - 3) scope.launch { more() }
                // Resolve the streams of the neighbouring pages.
                ahead(page)
                // Play the Short on screen, looping at the app's volume, unless it was left meanwhile.
                if (video != null && player.state.value.videoId != video.id) try {
                    // Awaits the shared fetch, often one that ahead already started or finished.
                    val s = streamOf(video.id)
                    // Loads only if the page is still current after the await, looping at up to
                    // 720 lines with the app's stored volume and media metadata.
                    if (current?.id == video.id) player.load(s, PlayOptions(loop = true, maxHeight = 720,
                        volume = app.store.settings.value.volume, title = s.title, artist = s.author, artwork = video.thumb))
                } catch (e: Exception) { if (e !is CancellationException) app.toast(e.message ?: tr("This video can't be played")) }
            }
    }

    // Up/down and page keys flip Shorts while this screen is open, other keys
    // go to the player; leaving it teaches what was watched.
    DisposableEffect(Unit) {
        // The app routes key presses here while the screen is open; the lambda returns true for
        // the keys it handles and playerKey's result for the rest.
        app.shortsKeys = { key ->
            when (key) {
                Key.DirectionDown, Key.PageDown -> { go(1); true }
                Key.DirectionUp, Key.PageUp -> { go(-1); true }
                else -> playerKey(app, key)
            }
        }
        // The last page is taught before player.stop(), so learnFrom's check on the player's video
        // sees it as it was while watching.
        onDispose {
            current?.let { learnFrom(it) }
            app.shortsKeys = null
            player.stop()
        }
    }

    // The wheel handler sits on the whole screen, so it works over the arrow buttons as well as
    // the pager.
    Box(Modifier.fillMaxSize().background(Color.Black).wheelPages(pager, scope)) {
        when {
            // Retry calls more() again; the error only shows while nothing has loaded.
            list.isEmpty() && error != null -> Problem(error!!) { scope.launch { more() } }
            // An empty list with no error means the first batch is still loading.
            list.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
            else -> {
                // One page on each side stays composed, and keying by id keeps each page's
                // remembered state with its video as the list grows.
                VerticalPager(
                    state = pager,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = 1,
                    key = { list[it].id },
                ) { page ->
                    val n = list[page]
                    // The stream is null until resolved, and the page then falls back to the list
                    // item's fields.
                    ShortPage(app, n, streams[n.id], current?.id == n.id)
                }
            }
        }

        // Without touch, arrow buttons flip through the Shorts.
        if (!app.platform.touch && list.isNotEmpty()) {
            Column(
                Modifier.align(Alignment.CenterEnd).padding(end = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                RoundAction(Sym.keyboardArrowUp.fill, tr("Previous")) {
                    go(-1)
                }
                RoundAction(Sym.keyboardArrowDown.fill, tr("Next")) {
                    go(1)
                }
            }
        }
    }
}

/** A mouse wheel flips the pager one Short per step. */
private fun Modifier.wheelPages(pager: PagerState, scope: CoroutineScope): Modifier = pointerInput(pager) {
    // Time of the last step, so one wheel turn moves a single page.
    var lastStep = 0L
    // Loops until the pointer input restarts on a new pager or the modifier leaves composition.
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            if (event.type != PointerEventType.Scroll) continue
            val change = event.changes.firstOrNull() ?: continue
            val dy = change.scrollDelta.y
            // Steps closer than 250 ms to the last accepted one are ignored: steps at 1000 and
            // 1100 move one page, and a step at 1300 moves another.
            if (dy == 0f || change.uptimeMillis - lastStep < 250) continue
            lastStep = change.uptimeMillis
            // A positive delta (wheel down) goes to the next page, and the target is clamped to
            // the pager's last page.
            val to = (pager.currentPage + if (dy > 0) 1 else -1).coerceIn(0, maxOf(0, pager.pageCount - 1))
            if (to != pager.currentPage) scope.launch { pager.animateScrollToPage(to) }
            // Consumed so the event is not also handled as a scroll elsewhere.
            change.consume()
        }
    }
}

/** One Short: the video, author and title, and the action rail. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShortPage(state: AppState, v: Video, stream: Stream?, current: Boolean) {
    val player = state.player
    // Collected so overlays recompose as the player's state changes.
    val ps by player.state.collectAsState()
    val lib by state.store.lib.state.collectAsState()
    // The resolved stream's richer video is what like and dislike store, with the list item as
    // fallback.
    val full = stream?.asVideo() ?: v
    // Likes are matched by id in a list of videos, dislikes by id membership in their collection.
    val liked = lib.likes.any { it.id == v.id }
    val disliked = v.id in lib.dislikes
    // Live hearts: an id each and where the tap landed.
    val hearts = remember { mutableStateListOf<Pair<Int, Offset>>() }
    var heartSeq by remember { mutableIntStateOf(0) }
    var holding by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    // Only the current page whose video the player actually holds hosts the player view;
    // neighbours composed by the pager show the poster only.
    val shown = current && ps.videoId == v.id
    var comments by remember { mutableStateOf(false) }
    // Reset per video id, so a page reused for another Short does not show stale comments.
    var info by remember(v.id) { mutableStateOf<Details?>(null) }

    // Details (and with them the comments token) load once the sheet opens.
    LaunchedEffect(comments) {
        // Skips when the sheet is closed or details are already loaded, so reopening does not
        // fetch again.
        if (!comments || info != null) return@LaunchedEffect
        // Cancellation is rethrown so leaving composition stops the load; any other failure
        // becomes an empty Details() so the sheet stops spinning.
        info = runCatching { YouTube.details(v.id) }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: Details()
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Compact layouts fill the screen; wider ones keep a 9:16 column at full height.
        Box(
            (if (LocalCompact.current) Modifier.fillMaxSize()
            else Modifier.fillMaxHeight().aspectRatio(9f / 16f, matchHeightConstraintsFirst = true))
                .pointerInput(v.id) {
                    // Tap toggles playback through the space key; a long press pauses a playing
                    // video until release; a double tap adds a heart and likes the video once.
                    detectTapGestures(
                        onPress = {
                            tryAwaitRelease()
                            if (holding) {
                                holding = false
                                // Release resumes only when the long press was the one that
                                // paused.
                                playerKey(state, Key.Spacebar)
                            }
                        },
                        onLongPress = {
                            if (player.state.value.playing) {
                                holding = true
                                // Only a playing video is paused, so releasing never starts one
                                // the user had paused.
                                playerKey(state, Key.Spacebar)
                            }
                        },
                        onDoubleTap = { at ->
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            hearts += heartSeq++ to at
                            if (!state.store.inList("likes", v.id)) state.store.setInList("likes", full, true)
                        },
                        onTap = { playerKey(state, Key.Spacebar) },
                    )
                },
        ) {
            // The poster shows while the page buffers, the player paints on top.
            if (!state.store.settings.value.hideThumbs) Img(v.thumb, Modifier.fillMaxSize())
            // Drawn over the poster only on the page the player serves.
            if (shown) player.View(Modifier.fillMaxSize())
            // Play badge while this page's video stands still.
            AnimatedVisibility(
                visible = shown && !ps.playing && !ps.buffering,
                modifier = Modifier.align(Alignment.Center),
                enter = fadeIn(tween(Motion.SHORT)) +
                    scaleIn(
                        spring(dampingRatio = 0.55f, stiffness = 600f),
                        initialScale = 1.4f,
                    ),
                exit = fadeOut(tween(Motion.SHORT)) +
                    scaleOut(
                        tween(Motion.SHORT),
                        targetScale = 0.8f,
                    ),
            ) {
                Icon(
                    Icons.Filled.PlayArrow, null, tint = Color.White,
                    modifier = Modifier.size(64.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.5f)).padding(12.dp),
                )
            }
            // Spinner while the player stalls on this page.
            if (current && ps.buffering) {
                CircularProgressIndicator(Modifier.align(Alignment.Center).size(40.dp),
                    color = Color.White, strokeWidth = 3.dp)
            }
            // Iterates a copy because each Heart's done callback removes its own entry; key(id)
            // keeps each heart's animation tied to its id as earlier ones leave.
            hearts.toList().forEach { (id, pos) -> key(id) { Heart(pos, id) { hearts.removeAll { it.first == id } } } }
            // Shown while a long press holds the video.
            AnimatedVisibility(
                visible = holding,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 56.dp),
                enter = fadeIn(tween(Motion.SHORT)),
                exit = fadeOut(tween(Motion.SHORT)),
            ) {
                Text(
                    tr("Release to play"),
                    color = Color.White,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
            // Author and title over a bottom scrim, with a seek bar while playing.
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0x99000000))))
                    .padding(start = 14.dp, top = 40.dp, end = 14.dp, bottom = 6.dp),
            ) {
                // The stream's author and channel are preferred, with the list item's as fallback.
                val channel = stream?.author ?: v.author
                val channelId = stream?.channelId ?: v.channelId
                if (channel.isNotEmpty()) {
                    Text(
                        "@$channel",
                        color = Color.White,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.clickable {
                            // The name always shows, but it opens the channel only when a channel
                            // id is known.
                            if (channelId.isNotEmpty()) state.go(Screen.Channel(channelId, channel))
                        },
                    )
                }
                Text(
                    stream?.title ?: v.title,
                    modifier = Modifier.padding(top = 4.dp, end = 64.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The seek bar shows only on the served page once the duration is known, which
                // also avoids dividing by zero.
                if (shown && ps.durationMs > 0) {
                    // Example: 15_000 ms of 60_000 gives 0.25.
                    val frac = (ps.positionMs.toFloat() / ps.durationMs).coerceIn(0f, 1f)
                    // A seek maps the fraction back to time: 0.5 of 60_000 ms seeks to 30_000 ms.
                    Track(
                        frac,
                        Red,
                        {},
                        { player.seekTo((it * ps.durationMs).toLong()) },
                        Modifier.fillMaxWidth(),
                        contentDescription = tr("Seek bar"),
                        stateDescription = tr("{a} of {b}")
                            .replace("{a}", durationMs(ps.positionMs))
                            .replace("{b}", durationMs(ps.durationMs)),
                    )
                }
            }
            // Action rail on the page's right, over the video.
            Column(
                Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Toggles the like from the current library state, storing the full video.
                RoundAction(if (liked) Sym.thumbUp.fill else Sym.thumbUp.outline, tr("Like"), liked) {
                    state.store.setInList("likes", full, !liked)
                }
                RoundAction(if (disliked) Sym.thumbDown.fill else Sym.thumbDown.outline, tr("Dislike"), disliked) {
                    state.store.setInList("dislikes", full, !disliked)
                }
                // The comments action is hidden entirely when the setting asks for it.
                if (!state.store.settings.value.hideComments) {
                    RoundAction(Sym.comment.outline, tr("Comments")) {
                        comments = true
                    }
                }
                RoundAction(Sym.share.outline, tr("Share")) {
                    // The shared link is built from the video id.
                    state.share(v.title, "https://youtube.com/shorts/${v.id}")
                }
            }
        }
    }
    // Comments open over a bottom sheet.
    if (comments) {
        ModalBottomSheet(
            onDismissRequest = { comments = false },
        ) {
            val d = info
            val token = d?.commentsToken
            Box(
                Modifier.fillMaxWidth().fillMaxHeight(0.7f),
            ) {
                // A null details object means it is still loading; details without a comments
                // token show "No comments".
                if (d == null) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                } else if (token == null) {
                    Text(tr("No comments"), Modifier.align(Alignment.Center))
                } else {
                    CommentsPanel(state, token, d) { comments = false }
                }
            }
        }
    }
}

/** One double-tap heart: pops big, floats up a beat, and vanishes. */
@Composable
private fun Heart(at: Offset, id: Int, done: () -> Unit) {
    // One 0→1 timeline drives the heart's scale, rise and fade together.
    val t = androidx.compose.runtime.remember { androidx.compose.animation.core.Animatable(0f) }
    // Each heart takes its tilt from a fixed cycle, by id.
    val tilt = androidx.compose.runtime.remember {
        // Example: id 7 gives index 1, a 12° tilt.
        listOf(-18f, 12f, -8f, 20f, -14f, 6f)[id % 6]
    }
    // Runs once for 800 ms at constant speed, then done() removes the heart from the list.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        t.animateTo(1f, androidx.compose.animation.core.tween(800,
            easing = androidx.compose.animation.core.LinearEasing))
        done()
    }
    // Half the 96 dp icon in pixels, so the translations below centre the heart on the tap.
    val half = with(LocalDensity.current) { 48.dp.toPx() }
    Icon(
        Sym.favorite.fill, null, tint = Red,
        modifier = Modifier.size(96.dp).graphicsLayer {
            val v = t.value
            // Pop 0.4 → 1.0, then grow slowly while it rises and fades.
            val s = if (v < 0.25f) 0.4f + 0.8f * (v / 0.25f) - 0.2f * (v / 0.25f) * (v / 0.25f)
                    else (v - 0.25f) * 0.25f + 1f
            // At v = 0.25 the quadratic gives 0.4 + 0.8 − 0.2 = 1.0, and the linear part starts
            // from the same 1.0, reaching 1.1875 at v = 1.
            scaleX = s; scaleY = s
            rotationZ = tilt
            translationX = at.x - half
            // The rise begins at v = 0.35 and reaches 0.65 × 260 = 169 px at the end.
            translationY = at.y - half - (if (v > 0.35f) (v - 0.35f) * 260f else 0f)
            // Fully opaque until v = 0.6, then linear to zero: v = 0.8 gives 0.5.
            alpha = if (v < 0.6f) 1f else (1f - (v - 0.6f) / 0.4f).coerceIn(0f, 1f)
        },
    )
}

/**
 * Round icon button with a label below it; on only changes the pop animation and the haptic kind,
 * while the caller chooses the icon.
 */
@Composable
private fun RoundAction(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, on: Boolean = false, onClick: () -> Unit) {
    val pop = androidx.compose.runtime.remember { androidx.compose.animation.core.Animatable(1f) }
    // Starts at the first value of on, so a button composed already on does not pop.
    val was = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(on) }
    // Pops when switched on.
    androidx.compose.runtime.LaunchedEffect(on) {
        // Only an off-to-on switch pops; turning off or staying on just records the value.
        if (!on || was.value) { was.value = on; return@LaunchedEffect }
        // Shrinks to 0.7 at once, then springs back to full size.
        pop.snapTo(0.7f)
        pop.animateTo(1f, androidx.compose.animation.core.spring(0.4f, 500f))
        was.value = on
    }
    val haptic = LocalHapticFeedback.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The haptic reflects the switch about to happen: a button that is on plays ToggleOff.
        IconButton(
            onClick = {
                haptic.performHapticFeedback(
                    if (on) HapticFeedbackType.ToggleOff else HapticFeedbackType.ToggleOn
                )
                onClick()
            },
            modifier = Modifier.size(48.dp).graphicsLayer { scaleX = pop.value; scaleY = pop.value }
                .background(Color(0x40FFFFFF), CircleShape),
        ) {
            Icon(icon, label, tint = Color.White, modifier = Modifier.size(26.dp))
        }
        Text(label, color = Color.White, style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 4.dp))
    }
}

// The same steps over state holders, for ShortsScreenFlowCollector, ShortsDisposable and loadMoreTask.

/** Appends the next batch of Shorts that [list] doesn't hold yet; [error] tells why an empty list stays empty. */
internal suspend fun more(app: AppState, list: SnapshotStateList<Video>, loading: MutableState<Boolean>, error: MutableState<String>) {
    // The same steps as the screen's more(), except that an empty string rather than null means no
    // error.
    if (loading.value) return
    loading.value = true
    try {
        val got = app.rec.shorts(10, list.map { it.id }.toSet())
        list.addAll(got.filter { n -> list.none { it.id == n.id } })
        error.value = if (list.isEmpty()) tr("No Shorts found") else ""
    } catch (e: Exception) {
        if (list.isEmpty()) error.value = e.message ?: tr("Something went wrong")
    } finally {
        loading.value = false
    }
}

/** One fetch per id at a time; the result is kept in [streams]. */
internal suspend fun streamOf(streams: SnapshotStateMap<String, Stream>, fetching: HashMap<String, Deferred<Result<Stream>>>,
    scope: CoroutineScope, id: String): Stream {
    streams[id]?.let { return it }
    val d = fetching.getOrPut(id) { scope.async { runCatching { YouTube.stream(id) } } }
    // The entry leaves fetching after the await whether it succeeded or failed, as in the screen's
    // version.
    return try { d.await().getOrThrow().also { streams[id] = it } } finally { fetching.remove(id) }
}

/** Prefetches the next two pages after [page], then the one before. */
internal fun ahead(list: List<Video>, streams: SnapshotStateMap<String, Stream>, fetching: HashMap<String, Deferred<Result<Stream>>>,
    scope: CoroutineScope, page: Int) {
    // On the last page, +1 and +2 fall outside the list and only the previous page is fetched.
    for (at in listOf(page + 1, page + 2, page - 1)) {
        val n = list.getOrNull(at) ?: continue
        if (n.id in streams || n.id in fetching) continue
        scope.launch { runCatching { streamOf(streams, fetching, scope, n.id) } }
    }
}

/** Teaches the interest model from a watched Short, while the player still holds it. */
internal fun learnFrom(streams: SnapshotStateMap<*, *>, player: SwitchPlayer, app: AppState, watchStart: MutableState<Long>, video: Video) {
    // The map is star-projected, so the value is cast; a missing or non-Stream entry teaches
    // nothing.
    val stream = streams[video.id] as? Stream ?: return
    if (player.state.value.videoId != video.id) return
    // Seconds are read from the holder's start time, with the same 1-second floor on length as the
    // screen's version.
    Learn.learn(app.store, video.copy(author = stream.author, channelId = stream.channelId), stream.keywords,
        (Sys.nowMs() - watchStart.value) / 1000.0, stream.lengthSec.toDouble().coerceAtLeast(1.0),
        app.store.inList("likes", video.id), app.store.inList("dislikes", video.id), true)
}

/** Moves the pager to the neighbouring Short, animated. */
internal fun go(pager: PagerState, list: List<Video>, scope: CoroutineScope, delta: Int) {
    // Clamps against the list passed in rather than the pager's page count: with 3 Shorts on page
    // 0, delta −1 stays at 0 and nothing scrolls.
    val to = (pager.currentPage + delta).coerceIn(0, maxOf(0, list.size - 1))
    if (to != pager.currentPage) scope.launch { pager.animateScrollToPage(to) }
}
