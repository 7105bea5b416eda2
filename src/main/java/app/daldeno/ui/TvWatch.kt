/*
 * Renders the TV player: the video full screen, a focusable layer over it that takes the remote's
 * keys, a fading overlay, and optional up-next and settings panels. Keys reach three handlers in
 * turn: the outer box's preview handler, the layer's preview handler, then the layer's plain key
 * handler. Each handler is built from the remembered states declared at the top, and the helpers
 * at the bottom (reveal, toggle, scrubBy, play) change those same states. Focus moves only through
 * `want`, and scrub seeks only through `scrubPoke`; in both cases a LaunchedEffect keyed on that
 * counter does the actual work.
 */
package app.daldeno.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.daldeno.engine.Sys
import app.daldeno.engine.Video
import kotlin.math.max
import kotlinx.coroutines.delay

/** The TV player: the video full screen, driven by the remote. Any key shows the overlay (title,
 *  progress, the up-next hint), which hides again after 5 s of playback. D-pad down opens the
 *  up-next row, Menu the settings panel, and Back closes them one at a time before it leaves.
 *  Leaving pauses while a Watch page stays on the stack, otherwise playback closes. */
@Composable
fun TvWatch(app: AppState) {
    val pb = app.playback
    val player = app.player
    val playerState = player.state.collectAsState()
    // Starts true, so the overlay is visible on entry until the hide timer below clears it.
    val shown = remember { mutableStateOf(true) }
    val poke = remember { mutableIntStateOf(0) }          // bumped by every key: restarts the hide timer
    // 0 means no request is pending. The focus effect resets the value to 0 after asking, so
    // setting 1 again later still restarts that effect.
    val want = remember { mutableIntStateOf(1) }          // focus wanted on: 3 the up-next row, 1/2 the video
    val nextOpen = remember { mutableStateOf(false) }
    val settingsOpen = remember { mutableStateOf(false) }
    val settingsPage = remember { mutableStateOf("") }
    val eatBack = remember { mutableStateOf(false) }
    val scrub = remember { mutableStateOf<Long?>(null) }  // the previewed position while scrubbing
    // The direction of the last scrub press, its time in ms from Sys.nowMs, and how many
    // same-direction presses in a row came under a second apart.
    val scrubDir = remember { mutableIntStateOf(0) }
    val scrubAt = remember { mutableLongStateOf(0L) }
    val streak = remember { mutableIntStateOf(0) }
    // Bumped on every scrub press, which restarts the delayed seek below.
    val scrubPoke = remember { mutableIntStateOf(0) }
    val surface = remember { FocusRequester() }
    val nextFocus = remember { FocusRequester() }
    val panelFocus = remember { FocusRequester() }
    // The cleanup returned by TvWatchDispose runs when this screen leaves the composition.
    DisposableEffect(Unit) { TvWatchDispose(app, pb, player) }
    // The flag is cleared before play() so a resume after leaving happens only once.
    LaunchedEffect(Unit) { if (TvWatchState.pausedByLeaving) { TvWatchState.pausedByLeaving = false; player.play() } }
    // With no video yet, only a spinner shows; the remembered states above survive until the video
    // arrives.
    val video = pb.video ?: run { Busy(Modifier.fillMaxSize()); return }
    val ps = playerState.value
    // The next item first, then related videos, with the current one and duplicates dropped and at
    // most 20 kept. For example, next A and related [A, B, current] give [A, B].
    val upNext = remember(video.id, pb.next, pb.details) {
        (listOfNotNull(pb.next) + pb.details?.related.orEmpty().filterIsInstance<Video>())
            .filter { it.id != video.id }.distinctBy { it.id }.take(20)
    }
    // Any change of these keys cancels a pending delay, so a key press (poke) restarts the full 5
    // s. Hiding happens only while playing with no panel open.
    LaunchedEffect(shown.value, poke.intValue, ps.playing, nextOpen.value, settingsOpen.value) {
        if (shown.value && ps.playing && !nextOpen.value && !settingsOpen.value) { delay(5000); shown.value = false }
    }
    // The seek happens once the scrub presses have paused for a moment.
    LaunchedEffect(scrubPoke.intValue) {
        // Only the last press survives: each bump cancels the previous wait, so the seek fires 800
        // ms after presses stop.
        val to = scrub.value ?: return@LaunchedEffect
        delay(800)
        // Clearing the preview lets the overlay show the real position again and starts the next
        // streak from 10 s steps.
        player.seekTo(to); scrub.value = null; streak.intValue = 0
    }
    LaunchedEffect(want.intValue) {
        val w = want.intValue
        if (w == 0) return@LaunchedEffect
        // The short wait lets a target that was just composed, such as the up-next row, attach its
        // requester; requestFocus fails on an unattached one, hence runCatching.
        delay(30)
        runCatching { (if (w == 3) nextFocus else surface).requestFocus() }
        want.intValue = 0
    }
    // The preview handler sees keys before any child; it is remembered per video so it is rebuilt
    // when the video changes.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onPreviewKeyEvent(remember(video) { TvWatchBackKeys(settingsPage, pb, app, settingsOpen, eatBack, want, nextOpen, scrub, shown, playerState, poke, video, scrubDir, scrubAt, streak, scrubPoke) }),
    ) {
        player.View(Modifier.fillMaxSize())
        // A transparent, focusable layer over the video; it holds the `surface` focus that values
        // 1 and 2 of `want` return to.
        Box(
            Modifier.fillMaxSize()
                .onPreviewKeyEvent(remember(upNext) { TvWatchUpNextKeys(upNext, nextOpen, want) })
                .onKeyEvent(remember(video) { TvWatchPlaybackKeys(pb, playerState, player, shown, poke, want, video, scrubDir, scrubAt, streak, scrub, scrubPoke) })
                .focusRequester(surface).focusable(),
        )
        // The overlay also stays visible while a scrub preview is pending, even after the hide
        // timer has fired.
        AnimatedVisibility(shown.value || scrub.value != null, Modifier.fillMaxSize(), enter = fadeIn(), exit = fadeOut()) {
            Box(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Color(0xCC000000), Color.Transparent)))
                    .padding(start = 48.dp, top = 32.dp, end = 48.dp, bottom = 48.dp)) {
                    Text(titleOf(video, app), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (video.author.isNotEmpty()) Text(video.author, color = Color(0xB3FFFFFF), fontSize = 16.sp, modifier = Modifier.padding(top = 6.dp))
                }
                // Falls back to the metadata length when the player reports none: 300 s gives
                // 300000 ms.
                val dur = if (ps.durationMs > 0) ps.durationMs else video.lengthSec * 1000L
                val pos = scrub.value ?: ps.positionMs
                // The extra bottom padding while the row is open keeps the bar above the up-next
                // cards.
                Column(Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000))))
                    .padding(start = 48.dp, top = 48.dp, end = 48.dp, bottom = if (nextOpen.value) 190.dp else 28.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(if (ps.playing) Sym.pause.fill else Sym.playArrow.fill, null, Modifier.size(28.dp), tint = Color.White)
                        Text(durationMs(pos), color = Color.White, fontSize = 15.sp, modifier = Modifier.padding(start = 12.dp))
                        Spacer(Modifier.weight(1f))
                        Text(if (video.live) tr("LIVE") else durationMs(dur), color = Color.White, fontSize = 15.sp)
                    }
                    Box(Modifier.padding(top = 10.dp).fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x44FFFFFF))) {
                        // The filled share is pos/dur clamped to 0..1: 30000 of 120000 ms fills a
                        // quarter.
                        if (dur > 0) Box(Modifier.fillMaxWidth((pos.toFloat() / dur).coerceIn(0f, 1f)).fillMaxHeight().background(Red))
                    }
                    if (upNext.isNotEmpty() && !nextOpen.value) Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Sym.keyboardArrowDown.outline, null, Modifier.size(20.dp), tint = Color(0xB3FFFFFF))
                        Text(tr("Up next"), color = Color(0xB3FFFFFF), fontSize = 14.sp, modifier = Modifier.padding(start = 6.dp))
                    }
                }
            }
        }
        SponsorPill(app, !ps.playing)
        if (nextOpen.value && upNext.isNotEmpty()) {
            // The card content is remembered per list, so it is rebuilt only when upNext changes.
            val item = remember(upNext) { TvWatchItemContent(upNext, app, pb, upNext, nextFocus, nextOpen, shown, poke, want) }
            LazyRow(
                Modifier.align(Alignment.BottomStart).fillMaxWidth().focusGroup(),
                contentPadding = PaddingValues(start = 48.dp, end = 120.dp, bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Keys are video ids; the distinctBy above keeps them unique, as LazyRow requires.
                items(upNext.size, key = TvWatchItemsKey({ (it as Video).id }, upNext), contentType = TvWatchItemsContentType(TvWatchItemsNoContentType, upNext)) { i ->
                    with(item) { Item(i) }
                }
            }
        }
        if (settingsOpen.value) {
            Column(Modifier.align(Alignment.CenterEnd).width(380.dp).fillMaxHeight().background(Color(0xF0161616))
                .padding(vertical = 24.dp).verticalScroll(rememberScrollState()).focusRequester(panelFocus).focusGroup()) {
                // Closing the panel sets 2, which is not 3, so focus returns to the video layer.
                SettingsPages(app, settingsPage) { settingsOpen.value = false; want.intValue = 2 }
            }
            // The effect enters the composition each time the panel opens, so the panel takes
            // focus on every opening.
            LaunchedEffect(Unit) { delay(30); runCatching { panelFocus.requestFocus() } }
        }
    }
}

/** One card of the up-next row. */
@Composable
internal fun TvWatchContent(v: Video, app: AppState, pb: Playback, upNext: List<Video>, nextFocus: FocusRequester,
                            nextOpen: MutableState<Boolean>, shown: MutableState<Boolean>, poke: MutableIntState, want: MutableIntState) {
    // The card lambda is remembered per video and list, then invoked.
    remember(v, upNext) { TvWatchUpNextCard(v, app, pb, upNext, nextFocus, nextOpen, shown, poke, want) }()
}

/** Shows the controls and restarts their hide timer; focus goes back to the video when they were hidden. */
internal fun reveal(shown: MutableState<Boolean>, poke: MutableIntState, want: MutableIntState) {
    // Focus is pulled back to the video only when the overlay was hidden.
    if (!shown.value) want.intValue = 1
    shown.value = true
    poke.intValue += 1
}

/** Play/pause; after the end, the next item or the start again. */
internal fun toggle(pb: Playback, player: SwitchPlayer, playerState: State<PlayerState>) {
    // Ended playback moves on to pb.next when there is one, else restarts from 0.
    if (!playerState.value.ended) controlsToggle(player, playerState)
    else if (pb.next != null) pb.skipNext()
    else { player.seekTo(0L); player.play() }
}

/** Moves the scrub preview one step in [dir]: 10 s, growing by 10 s every 5 presses in one
 *  direction that come less than a second apart (at most 60 s). The seek follows when the presses stop. */
internal fun scrubBy(video: Video, playerState: State<PlayerState>, scrubDir: MutableIntState, scrubAt: MutableLongState,
                    streak: MutableIntState, scrub: MutableState<Long?>, scrubPoke: MutableIntState, dir: Int) {
    val s = playerState.value
    val dur = if (s.durationMs > 0) s.durationMs else video.lengthSec * 1000L
    // No scrubbing without a known duration.
    if (dur <= 0L) return
    val now = Sys.nowMs()
    // A press in the same direction under 1 s after the last one extends the streak; any other
    // press resets it to 0.
    streak.intValue = if (dir == scrubDir.intValue && now - scrubAt.longValue < 1000) streak.intValue + 1 else 0
    scrubDir.intValue = dir
    scrubAt.longValue = now
    // The streak buys 10 s per 5 presses: streak 0–4 gives 10 s, 5–9 gives 20 s, and 25 or more
    // hits the 60 s cap.
    val step = 10_000L * (1 + streak.intValue / 5).coerceAtMost(6)
    // Steps add onto a pending preview, so presses accumulate. The end is capped 500 ms short:
    // with dur 60000 and preview 55000, +10000 gives 59500.
    scrub.value = ((scrub.value ?: s.positionMs) + dir * step).coerceIn(0L, max(0L, dur - 500))
    // Restarts the 800 ms wait before the seek.
    scrubPoke.intValue += 1
}

/** Plays [v] from the up-next row: the row closes and the controls show over the new video. */
internal fun play(pb: Playback, app: AppState, nextOpen: MutableState<Boolean>, shown: MutableState<Boolean>,
                 poke: MutableIntState, want: MutableIntState, v: Video) {
    nextOpen.value = false
    pb.open(v)
    app.go(Screen.Watch(v.id))
    // Set even when the overlay is already shown, since focus was on the closing row and reveal
    // would not move it.
    want.intValue = 1
    reveal(shown, poke, want)
}
