/*
 * Shows the playing song with its cover, lyrics or queue, a like button, a seek slider and the
 * controls. It reads the queue from app.playback, the position and playing flag from the player's
 * state flow, and likes from the store's music state. Two Animatable offsets carry the gestures:
 * drop slides the whole page down when the top row is pulled, and skip slides the cover sideways.
 * On release, nowPlayingDropEnd and nowPlayingSkipEnd settle them, using the page's measured
 * height and width and a fling speed. In the queue tab each movable row keeps its own drag offset,
 * which SongDrop turns into a move by whole rows when the drag ends.
 */
package app.daldeno.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The song playing: its cover (swipe sideways to skip, pull down to close), or its lyrics, or the
 * songs up next (tap to play, drag to reorder, remove); title and artist, like, the position and
 * the controls. Music plays sound only unless "Watch video" brings the picture back.
 */
@Composable
fun NowPlayingScreen(app: AppState) {
    val pb = app.playback
    val s = pb.song
    // With no song the screen draws nothing and pops itself, but only while it is still the
    // current screen, so a late recomposition after leaving it cannot pop a different screen.
    if (s == null) { LaunchedEffect(Unit) { if (app.current == Screen.NowPlaying) app.back() }; return }
    val ps by app.player.state.collectAsState()
    val music by app.store.music.state.collectAsState()
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // drop is the page's downward offset in px and skip the cover's sideways offset, both at 0
    // when at rest.
    val drop = remember { Animatable(0f) }
    val skip = remember { Animatable(0f) }
    // tall and wide hold the page's measured height and width in px, set at each layout by
    // onSizeChanged below; they start at 1 until the first measure.
    val tall = remember { mutableStateOf(1f) }
    val wide = remember { mutableStateOf(1f) }
    // A release faster than this (px/s) finishes the drop or the skip.
    val fling = with(LocalDensity.current) { 800.dp.toPx() }
    // 0 is Song, 1 is Lyrics and anything else is Up next, kept across configuration changes by
    // rememberSaveable.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // getOrNull gives null at either end of the queue, including songAt of -1, and these nulls
    // decide which way the cover may be swiped.
    val prevSong = pb.songs.getOrNull(pb.songAt - 1)
    val nextSong = pb.songs.getOrNull(pb.songAt + 1)
    // The offset is applied in graphicsLayer, so pulling down moves the drawn page without a new
    // layout.
    Column(Modifier.fillMaxSize().onSizeChanged { tall.value = it.height.toFloat(); wide.value = it.width.toFloat() }
        .graphicsLayer { translationY = drop.value }.background(MaterialTheme.colorScheme.background)) {
        // Only this top row listens for the pull-down, so vertical drags inside the lyrics or
        // queue lists stay with those lists.
        Row(Modifier.fillMaxWidth().pointerInput(Unit, NowPlayingPullDownHandler(scope, drop, fling, haptic, app, tall)),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton({ app.back() }, content = MusicScreenSingletons.CloseIcon)
            Text(tr("Now playing"), Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.titleSmall)
            SongMenu(app, s)
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
            listOf("Song", "Lyrics", "Up next").forEachIndexed { i, t -> Chip(tab == i, { tab = i }, tr(t)) }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                // The gesture is keyed on s.id, so it restarts with the new neighbours each time
                // the song changes.
                0 -> Box(Modifier.fillMaxSize().padding(24.dp)
                    .pointerInput(s.id, NowPlayingCoverDragHandler(scope, skip, nextSong, pb, prevSong, fling, s, haptic, wide, drop, app, tall))
                    .graphicsLayer { translationX = skip.value }, contentAlignment = Alignment.Center) {
                    // With video on, the player's 16:9 view replaces the square cover.
                    if (pb.withVideo) app.player.View(Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                    else Img(s.cover, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(16.dp)))
                }
                1 -> LyricsPane(app, s, Modifier.fillMaxSize())
                else -> SongQueue(app)
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(s.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleLarge)
                // The artist opens only when the song has an artist id; an empty one makes the tap
                // do nothing.
                Box(Modifier.tvClickable { if (s.artistId.isNotEmpty()) app.go(Screen.Artist(s.artistId, s.artist)) }) {
                    AnimatedContent(s.artist, label = "artist", content = MusicScreenSingletons.AnimatedTitleText)
                }
            }
            // Liked is found by scanning the liked list for this id, and the button stores the
            // opposite of it.
            val liked = music.liked.any { it.id == s.id }
            IconButton({
                if (app.settings.haptics) haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                app.store.likeSong(s.meta(), !liked)
            }) {
                Icon(if (liked) Sym.favorite.fill else Sym.favorite.outline, tr(if (liked) "Unlike" else "Like"),
                    tint = if (liked) accent else LocalContentColor.current)
            }
        }
        // The player's duration is used once it is above 0, else the song's length: 215 s gives
        // 215000 ms.
        val dur = ps.durationMs.takeIf { it > 0 } ?: (s.lengthSec * 1000L)
        // While the thumb is dragged, seeking holds its fraction so position updates do not pull
        // it back; null means the slider follows the player.
        var seeking by remember { mutableStateOf<Float?>(null) }
        // At 60000 ms of 240000 the slider shows 0.25; coerceAtLeast(1) avoids dividing by zero.
        // Release at 0.5 seeks to 120000 ms, then seeking clears.
        Slider(seeking ?: (ps.positionMs.toFloat() / dur.coerceAtLeast(1)).coerceIn(0f, 1f), { seeking = it },
            Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            onValueChangeFinished = { seeking?.let { pb.seekTo((it * dur).toLong()) }; seeking = null })
        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
            // While dragging, the left time shows the time under the thumb rather than the playing
            // position.
            Text(durationMs(seeking?.times(dur)?.toLong() ?: ps.positionMs), style = MaterialTheme.typography.bodySmall)
            Box(Modifier.weight(1f))
            Text(durationMs(dur), style = MaterialTheme.typography.bodySmall)
        }
        Row(Modifier.fillMaxWidth().padding(bottom = 24.dp, top = 8.dp), horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton({ pb.previous() }, content = MusicScreenSingletons.PreviousIcon)
            FilledIconButton({ if (ps.playing) app.player.pause() else app.player.play() }, Modifier.size(64.dp)) {
                Icon((if (ps.playing) Sym.pause else Sym.playArrow).fill, tr(if (ps.playing) "Pause" else "Play"))
            }
            IconButton({ pb.skipNext() }, enabled = pb.next != null, content = MusicScreenSingletons.NextIcon)
        }
    }
}

/** The song's menu: watch its video (or back to sound only), radio, its album and artist, share. */
@Composable
private fun SongMenu(app: AppState, s: Song) {
    val pb = app.playback
    var open by remember { mutableStateOf(false) }
    IconButton({ open = true }, content = MusicScreenSingletons.MoreMenuIcon)
    DropdownMenu(open, { open = false }) {
        fun pick(f: () -> Unit): () -> Unit = { open = false; f() }
        // The position is read once from the state's value, not collected, and passed to replay,
        // so switching between sound and video resumes where it was.
        val at = app.player.state.value.positionMs
        if (!pb.withVideo) DropdownMenuItem(MusicScreenSingletons.WatchVideoMenuText, pick { pb.withVideo = true; pb.replay(at) },
            leadingIcon = MusicScreenSingletons.MusicVideoMenuIcon)
        else {
            DropdownMenuItem(MusicScreenSingletons.OpenVideoText, pick { app.go(Screen.Watch(s.id)) }, leadingIcon = MusicScreenSingletons.FullscreenIcon)
            DropdownMenuItem(MusicScreenSingletons.BackToMusicText, pick { pb.withVideo = false; pb.replay(at) }, leadingIcon = MusicScreenSingletons.AlbumMenuIcon)
        }
        DropdownMenuItem(MusicScreenSingletons.StartRadioMenuText, pick { pb.playRadio(s) }, leadingIcon = MusicScreenSingletons.ExploreMenuIcon)
        if (s.albumId.isNotEmpty()) DropdownMenuItem(MusicScreenSingletons.GoToAlbumMenuText, pick { app.go(Screen.Album(s.albumId, s.album)) },
            leadingIcon = MusicScreenSingletons.GoToAlbumMenuIcon)
        if (s.artistId.isNotEmpty()) DropdownMenuItem(MusicScreenSingletons.GoToArtistMenuText, pick { app.go(Screen.Artist(s.artistId, s.artist)) },
            leadingIcon = MusicScreenSingletons.PersonMenuIcon)
        DropdownMenuItem(MusicScreenSingletons.ShareText, pick { app.share(s.title, "https://music.youtube.com/watch?v=${s.id}") },
            leadingIcon = MusicScreenSingletons.ShareIcon)
    }
}

/** The song list: the one playing marked; later ones can be removed, or dragged by their handle to another place. */
@Composable
private fun SongQueue(app: AppState) {
    val pb = app.playback
    val songs = pb.songs
    // The list opens scrolled to the playing song; coerceAtLeast(0) covers a songAt of -1.
    val list = rememberLazyListState(initialFirstVisibleItemIndex = pb.songAt.coerceAtLeast(0))
    // One height shared by all rows, the last one measured, kept at least 1 so SongDrop never
    // divides by zero.
    val rowH = remember { mutableStateOf(1) }
    val row = ItemsIndexedItem(songs, app, pb)
    LazyColumn(Modifier.fillMaxSize(), list) {
        // The key joins index and id, so a song queued twice still gets two distinct keys.
        items(songs.size, key = { "$it:${songs[it].id}" }) { i ->
            val dy = remember { mutableStateOf(0f) }
            Row(Modifier.onSizeChanged { rowH.value = it.height.coerceAtLeast(1) }, verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f).graphicsLayer(DragOffsetLayer(dy))) { row(this@items, i) }
                // Only rows after the playing song get the move handle.
                if (i > pb.songAt) Icon(Sym.swapVert.outline, tr("Move"), Modifier.pointerInput(i) {
                    detectVerticalDragGestures(onDragEnd = SongDrop(i, pb, dy, rowH), onDragCancel = ResetDrag(dy), onVerticalDrag = AccumulateDrag(dy))
                }.padding(12.dp))
            }
        }
    }
}

/** On release, moves the song by the whole rows it was dragged and clears the offset. */
private class SongDrop(private val at: Int, private val pb: Playback, private val dy: MutableState<Float>, private val rowH: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        // Offset over row height, rounded: 130 px at 60 px rows is 2.17, so the song moves 2
        // places down; -25 px is -0.42, which rounds to 0, so nothing moves.
        val d = Math.rint((dy.value / rowH.value).toDouble()).toInt()
        dy.value = 0f
        if (d != 0) pb.moveSong(at, at + d)
    }
}

/** Settles the pulled-down page: far or fast enough closes it, else it springs back. */
internal fun nowPlayingDropEnd(scope: CoroutineScope, drop: Animatable<Float, AnimationVector1D>, fling: Float, haptic: HapticFeedback,
    app: AppState, tall: MutableState<Float>, velocity: Float) {
    scope.launch {
        // Closes past a quarter of the height (500 px on a 2000 px page) or on a downward release
        // faster than fling.
        if (drop.value > tall.value / 4 || velocity > fling) {
            if (app.settings.haptics) haptic.performHapticFeedback(HapticFeedbackType.GestureEnd)
            drop.animateTo(tall.value, tween(Motion.MEDIUM, easing = Motion.emphasizedOut))
            // The page slides fully out first, then pops if still current; the snap back to 0
            // keeps the page from staying off screen when shown again.
            if (app.current == Screen.NowPlaying) app.back()
            drop.snapTo(0f)
        } else drop.animateTo(0f, spring(0.8f, 400f))
    }
}

/**
 * Settles the sideways swipe of cover [s]: far or fast enough towards a song that exists skips to
 * it (the cover leaves on that side and the new one comes in from the other), else it springs back.
 */
internal fun nowPlayingSkipEnd(scope: CoroutineScope, skip: Animatable<Float, AnimationVector1D>, nextSong: Song?, pb: Playback,
    prevSong: Song?, fling: Float, s: Song, haptic: HapticFeedback, wide: MutableState<Float>, velocity: Float) {
    scope.launch {
        val w = wide.value
        // Left (negative) past a third of the width, 360 px of 1080, or a fast fling, goes to the
        // next song if one exists; right goes back only when there is a previous song.
        val dir = when {
            (skip.value < -w / 3 || velocity < -fling) && (nextSong != null || pb.next != null) -> -1f
            (skip.value > w / 3 || velocity > fling) && prevSong != null -> 1f
            else -> 0f
        }
        if (dir == 0f) { skip.animateTo(0f, spring(0.7f, 300f)); return@launch }
        if (pb.app.settings.haptics) haptic.performHapticFeedback(HapticFeedbackType.Confirm)
        skip.animateTo(dir * w, tween(Motion.SHORT, easing = Motion.emphasizedOut))
        // The song changes only if it is still the one swiped, so a change during the exit slide
        // does not cause a second skip.
        if (pb.song?.id == s.id) { if (dir < 0f) pb.skipNext() else pb.playSongAt(pb.songAt - 1) }
        // The cover jumps to the other side and slides in from there, as the new song's cover.
        skip.snapTo(-dir * w)
        skip.animateTo(0f, tween(Motion.MEDIUM, easing = Motion.emphasizedIn))
    }
}
