/*
 * Composable building blocks that lay out videos, channels, playlists, songs and feed grids from
 * the engine's data types. Most take the AppState and read its store (settings, saved positions,
 * the watch-later list) while composing, so they redraw from that state. Clicks go to AppState
 * calls such as watch, openChannel, go and playSongs. Thumb is the shared picture in the row, hero
 * and glass cards, and in VideoCard when it has an AppState. MoreMenu turns label/action pairs
 * into an overflow menu, and ItemGrid hosts any item list, asking for more near its end and
 * optionally wrapping itself in pull to refresh.
 */
package app.daldeno.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.daldeno.engine.Channel
import app.daldeno.engine.Item
import app.daldeno.engine.Playlist
import app.daldeno.engine.Song
import app.daldeno.engine.Video
import kotlinx.coroutines.launch

/** A video's 16:9 thumbnail with its length (or LIVE) and the part already watched. */
@Composable
fun Thumb(v: Video, app: AppState, modifier: Modifier = Modifier, radius: Int = 12) {
    // Settings and the saved positions are read from the store's current values while composing.
    // When hideThumbs is set, the picture is replaced by a flat surface-coloured box of the same
    // 16:9 size.
    val settings = app.store.settings.value
    val seen = app.store.lib.value.pos[v.id]
    Box(modifier.aspectRatio(16f / 9f).clip(RoundedCornerShape(radius.dp))) {
        if (settings.hideThumbs) Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant))
        else Img(v.thumb, Modifier.fillMaxSize())
        // The badge is dropped when the label text is empty. A live video gets the red background
        // instead of the dark one.
        val label = if (v.live) tr("LIVE") else duration(v.lengthSec)
        if (label.isNotEmpty()) Text(label,
            Modifier.align(Alignment.BottomEnd).padding(6.dp).clip(RoundedCornerShape(4.dp))
                .background(if (v.live) Red else Color(0xCC000000)).padding(horizontal = 4.dp, vertical = 1.dp),
            color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // The saved entry for this video holds the watched position at index 0 and a length at
        // index 1. A missing entry or index counts as nothing watched.
        val at = seen?.getOrNull(0) ?: 0L
        // A stored length of 0 or less falls back to the video's own length, so the bar still
        // works for entries saved without one.
        val len = seen?.getOrNull(1)?.takeIf { it > 0 } ?: v.lengthSec.toLong()
        // The bar width is the watched fraction, clamped to 0..1 so a position past the length
        // fills it fully. For example, 300 of 600 gives half the width. No bar is drawn when
        // nothing is watched or no length is known.
        if (at > 0 && len > 0) Box(Modifier.align(Alignment.BottomStart).fillMaxWidth((at.toFloat() / len).coerceIn(0f, 1f))
            .height(3.dp).background(Red))
    }
}

/** The default menu of a video: watch later, share, download. */
private fun videoMenu(v: Video, app: AppState): List<Pair<String, () -> Unit>> = listOf(
    (if (app.store.inList("wl", v.id)) tr("Remove from Watch later") else tr("Save to Watch later")) to
        { app.store.setInList("wl", v, !app.store.inList("wl", v.id)) },
    tr("Share") to { app.share(v.title, "https://youtu.be/${v.id}") },
    tr("Download") to { app.download(v) },
)

/**
 * Turns label/action pairs into an overflow button and menu. Each entry closes the menu before
 * running its action, and with no entries nothing is drawn, not even the button.
 */
@Composable
private fun MoreMenu(entries: List<Pair<String, () -> Unit>>) {
    if (entries.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton({ open = true }) { Icon(Sym.moreVert.fill, tr("More")) }
        DropdownMenu(open, { open = false }) {
            for ((label, act) in entries) DropdownMenuItem({ Text(label) }, { open = false; act() })
        }
    }
}

/**
 * A video as a list row: thumbnail [size] wide, title and details, and its menu ([menu] in place
 * of the default one, [extra] after it). A click watches it unless [onClick] is given.
 */
@Composable
fun VideoRow(
    video: Video,
    app: AppState,
    size: Dp = 168.dp,
    large: Boolean = false,
    menu: List<Pair<String, () -> Unit>>? = null,
    extra: List<Pair<String, () -> Unit>> = emptyList(),
    onClick: (() -> Unit)? = null,
) {
    // The calm setting is handed to subline, which builds the details text from it.
    val calm = app.store.settings.value.calm
    // When onClick is set, onClick?.invoke() yields Unit, never null, so the elvis falls through
    // to watch only when no onClick was given.
    Row(
        Modifier.fillMaxWidth().tvClickable(RoundedCornerShape(12.dp)) { onClick?.invoke() ?: app.watch(video) }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Large rows use a rounder 16dp corner on the thumbnail, others 10dp. size sets only the
        // width; the height follows from Thumb's 16:9 ratio.
        Thumb(video, app, Modifier.width(size), if (large) 16 else 10)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(titleOf(video, app), maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = if (large) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge)
            Text(video.subline(calm), Modifier.padding(top = 2.dp), maxLines = 2, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // A given menu replaces the watch-later/share/download entries entirely, while extra is
        // appended either way. So an empty menu with extra shows only the extra entries.
        MoreMenu((menu ?: videoMenu(video, app)) + extra)
    }
}

/**
 * A video as a card: thumbnail over the channel picture, title and details. Without [app]
 * (and without [onClick]) it shows but does nothing on a click.
 */
@Composable
fun VideoCard(
    video: Video,
    app: AppState? = null,
    modifier: Modifier = Modifier,
    dim: Boolean = false,
    onAuthorClick: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // Without an AppState, calm is off. The card then falls back to the raw thumbnail, avatar and
    // title instead of the store-aware Thumb, channelAvatar and titleOf.
    val calm = app?.store?.settings?.value?.calm ?: false
    // Same click rule as VideoRow: onClick wins, else watch through app, else nothing. dim only
    // lowers the alpha; the card stays clickable.
    Column(modifier.tvClickable(RoundedCornerShape(12.dp)) { onClick?.invoke() ?: app?.watch(video) }
        .alpha(if (dim) 0.6f else 1f).padding(bottom = 12.dp)) {
        // The fallback picture matches Thumb's 16:9 clip, but with a fixed 12dp corner and no
        // length badge or progress bar.
        if (app != null) Thumb(video, app, Modifier.fillMaxWidth())
        else Img(video.thumb, Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)))
        Row(Modifier.padding(top = 10.dp, start = 4.dp, end = 4.dp), verticalAlignment = Alignment.Top) {
            val avatar = if (app != null) channelAvatar(app, video.channelId, video.avatar) else video.avatar
            // The avatar is left out when its URL is empty. Its click is enabled only when there
            // is an author callback or an AppState to open the channel with.
            if (avatar.isNotEmpty()) Avatar(avatar, 36, Modifier.padding(end = 10.dp)
                .clickable(enabled = onAuthorClick != null || app != null) {
                    onAuthorClick?.invoke() ?: app?.openChannel(video.channelId, video.author)
                })
            Column(Modifier.weight(1f)) {
                Text(if (app != null) titleOf(video, app) else video.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall)
                Text(video.subline(calm), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Only cards with an AppState get the overflow menu, since the default entries all act
            // through it.
            if (app != null) MoreMenu(videoMenu(video, app))
        }
    }
}

/** The first video of a feed, large: the high-resolution picture with the title over it. */
@Composable
fun HeroCard(v: Video, app: AppState) {
    Box(Modifier.fillMaxWidth().padding(bottom = 16.dp).tvClickable(RoundedCornerShape(20.dp)) { app.watch(v) }) {
        // Radius 20 matches the 20dp click shape. The title pane is laid over the bottom of the
        // picture on a dark translucent background so the white text stands out.
        Thumb(v, app, Modifier.fillMaxWidth(), 20)
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth()
            .background(Color(0x99000000)).padding(16.dp)) {
            Text(titleOf(v, app), color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.headlineSmall)
            Text(v.subline(app.store.settings.value.calm), color = Color(0xCCFFFFFF), maxLines = 1,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A card on a translucent pane; [wide] puts the text beside the picture, [scale] shrinks it while pressed. */
@Composable
fun GlassCard(v: Video, app: AppState, wide: Boolean = false, scale: Boolean = false) {
    // The interaction source is shared with clickable so that the pressed state can drive the
    // shrink animation.
    val press = remember { MutableInteractionSource() }
    val pressed by press.collectIsPressedAsState()
    // k animates toward 0.96 only when scale is set and the pane is pressed. Otherwise it stays at
    // 1.
    val k by animateFloatAsState(if (scale && pressed) 0.96f else 1f)
    // scale comes first in the chain, so the padding, pane and content all shrink together.
    // clickable gets no indication, so the scale is the only press feedback.
    val pane = Modifier.scale(k).padding(6.dp).clip(RoundedCornerShape(18.dp))
        .background(MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.7f))
        .clickable(press, null) { app.watch(v) }.padding(8.dp)
    // The text block is a lambda so both layouts share it, each passing its own modifier.
    val text: @Composable (Modifier) -> Unit = { m ->
        Column(m) {
            Text(titleOf(v, app), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            Text(v.subline(app.store.settings.value.calm), maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Wide mode splits the width evenly: the thumbnail and the text each take weight 1.
    if (wide) Row(pane.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Thumb(v, app, Modifier.weight(1f), 12)
        text(Modifier.weight(1f).padding(start = 12.dp))
    } else Column(pane) {
        Thumb(v, app, Modifier.fillMaxWidth(), 12)
        text(Modifier.padding(top = 8.dp))
    }
}

/** A channel in a list: picture, name and subscriber count; opens the channel. */
@Composable
fun ChannelRow(c: Channel, app: AppState) {
    Row(Modifier.fillMaxWidth().tvClickable { app.openChannel(c.id, c.name) }.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Avatar(c.avatar, 56)
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Text(c.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            // Handle and subscriber text are joined with a middle dot, skipping empty ones. If
            // both are empty, the second line is not drawn.
            val sub = listOf(c.handle, c.subsText).filter { it.isNotEmpty() }.joinToString(" · ")
            if (sub.isNotEmpty()) Text(sub, maxLines = 1, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A playlist in a list: picture, title, owner and count; opens the playlist. */
@Composable
fun PlaylistRow(p: Playlist, app: AppState) {
    Row(Modifier.fillMaxWidth().tvClickable { app.go(Screen.Playlist(p.id, p.title)) }
        .padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.Top) {
        // The picture is 168dp wide, like VideoRow's default. The item count is shown as a badge
        // that is left out when empty.
        Box(Modifier.width(168.dp)) {
            Img(p.thumb, Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)))
            if (p.count.isNotEmpty()) Text(p.count,
                Modifier.align(Alignment.BottomEnd).padding(6.dp).clip(RoundedCornerShape(4.dp))
                    .background(Color(0xCC000000)).padding(horizontal = 4.dp, vertical = 1.dp),
                color = Color.White, fontSize = 12.sp)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(p.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            if (p.author.isNotEmpty()) Text(p.author, maxLines = 1, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A song in a list: its number (or cover), title and artist, the one playing marked. A click runs
 * [onClick], else plays the song; [onRemove] adds a remove button.
 */
@Composable
fun SongRow(
    app: AppState,
    song: Song,
    number: Int? = null,
    isCurrent: Boolean = false,
    onClick: (() -> Unit)? = null,
    onRemove: (() -> Unit)? = null,
) {
    val ink = if (isCurrent) accent else MaterialTheme.colorScheme.onSurface
    // Without onClick, a tap plays just this song, as a one-item list started at index 0.
    Row(Modifier.fillMaxWidth().tvClickable { onClick?.invoke() ?: app.playback.playSongs(listOf(song), 0) }
        .padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (number != null) Text(number.toString(), Modifier.width(32.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        else Img(song.cover, Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)))
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(song.title, color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontWeight = if (isCurrent) FontWeight.Bold else null, style = MaterialTheme.typography.bodyLarge)
            // Artist and duration are joined, skipping empty parts, so a song with neither gets a
            // blank second line.
            Text(listOf(song.artist, duration(song.lengthSec)).filter { it.isNotEmpty() }.joinToString(" · "),
                maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        if (onRemove != null) IconButton(onRemove) { Icon(Sym.close.outline, tr("Remove")) }
        // Unlike MoreMenu, these entries carry leading icons and some appear only when the song
        // has the matching ids. The open flag is remembered per row.
        var open by remember { mutableStateOf(false) }
        Box {
            IconButton({ open = true }, content = MusicScreenSingletons.MoreIcon)
            DropdownMenu(open, { open = false }) {
                // pick closes the menu before running the action, so each entry dismisses it
                // whatever the action does.
                fun pick(f: () -> Unit): () -> Unit = { open = false; f() }
                val pb = app.playback
                // queueSong's flag separates play next (true) from adding to the queue (false),
                // matching the toasts shown.
                DropdownMenuItem(MusicScreenSingletons.PlayNextText, pick { pb.queueSong(song, true); app.toast(tr("Plays next")) },
                    leadingIcon = MusicScreenSingletons.QueueMusicIcon)
                DropdownMenuItem(MusicScreenSingletons.AddToQueueText, pick { pb.queueSong(song, false); app.toast(tr("Added to the queue")) },
                    leadingIcon = MusicScreenSingletons.PlaylistPlayIcon)
                // PlayRadioAction(app, song) is passed as the action value itself, so pick wraps
                // it like the other entries.
                DropdownMenuItem(MusicScreenSingletons.StartRadioText, pick(PlayRadioAction(app, song)), leadingIcon = MusicScreenSingletons.ExploreIcon)
                // Album and artist entries appear only when the song carries those ids, since the
                // screens are opened by id.
                if (song.albumId.isNotEmpty()) DropdownMenuItem(MusicScreenSingletons.GoToAlbumText, pick { app.go(Screen.Album(song.albumId, song.album)) },
                    leadingIcon = MusicScreenSingletons.AlbumIcon)
                if (song.artistId.isNotEmpty()) DropdownMenuItem(MusicScreenSingletons.GoToArtistText, pick { app.go(Screen.Artist(song.artistId, song.artist)) },
                    leadingIcon = MusicScreenSingletons.PersonIcon)
                // song.video() gives the value handed to app.watch, so the song opens through the
                // normal video path.
                DropdownMenuItem(MusicScreenSingletons.WatchVideoText, pick { app.watch(song.video()) }, leadingIcon = MusicScreenSingletons.MusicVideoIcon)
            }
        }
    }
}

/**
 * The grid every feed uses: [header] and [title] on top, then the items ([rows] as a list,
 * [hero] with the first one large, [big] with large rows), more loaded through [onMore] near the
 * end, pull to refresh with [onRefresh]. [first] takes the focus of the first item on TV.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemGrid(
    list: List<Item>,
    state: AppState,
    title: String? = null,
    first: FocusRequester? = null,
    loading: Boolean = false,
    onMore: (suspend () -> Unit)? = null,
    rows: Boolean = false,
    header: (@Composable () -> Unit)? = null,
    big: Boolean = false,
    hero: Boolean = false,
    onRefresh: (suspend () -> Unit)? = null,
) {
    val grid = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // seen survives recompositions and is handed to the item content along with the focus
    // requester; what it holds is managed there.
    val seen = remember { HashSet<Any?>() }
    // A caller's FocusRequester is used if given; otherwise one is remembered here, so the content
    // always has one to attach.
    val focus = first ?: remember { FocusRequester() }
    val tv = state.platform.tv
    val look = LocalLook.current
    val compact = LocalCompact.current
    // The item content is built with the layout choices (tv, rows, big, hero, look) and a 360dp
    // value, then invoked once per index in the grid below.
    val content = ItemsIndexedContent(list, tv, list, focus, seen, rows, state, big, 360.dp, hero, look)
    // nearEnd is true when the last visible index is within six of the total item count, which
    // includes header, title and busy rows. For example, with 40 items in total it turns true once
    // index 34 is visible. With nothing laid out the index is 0, so grids of under six items count
    // as near the end.
    val nearEnd by remember { derivedStateOf {
        val last = grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        last >= grid.layoutInfo.totalItemsCount - 6
    } }
    // The effect reruns when nearEnd, the list size or loading changes, so each new page or
    // finished load rechecks. The load goes to the remembered scope, so a restart of this effect
    // does not cancel it. An empty list or a running load never triggers onMore.
    LaunchedEffect(nearEnd, list.size, loading) { if (nearEnd && !loading && list.isNotEmpty()) onMore?.let { scope.launch { it() } } }
    var refreshing by remember { mutableStateOf(false) }
    // The grid uses one column when rows is asked for or on a compact non-TV screen. Otherwise it
    // fits as many columns as it can at 300dp (TV) or 320dp. Rows and compact layouts drop the
    // side padding and gaps.
    val body: @Composable () -> Unit = {
        LazyVerticalGrid(
            if (rows || compact && !tv) GridCells.Fixed(1) else GridCells.Adaptive(if (tv) 300.dp else 320.dp),
            Modifier.fillMaxSize(), grid,
            contentPadding = PaddingValues(horizontal = if (rows || compact) 0.dp else 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(if (rows || compact) 0.dp else 12.dp),
        ) {
            // Header, title and the busy indicator span the full line, so they sit above or below
            // all columns.
            if (header != null) item(span = { GridItemSpan(maxLineSpan) }, contentType = "header") { header() }
            if (title != null) item(span = { GridItemSpan(maxLineSpan) }, contentType = "title") { SectionTitle(title) }
            // Items are keyed by id, and lazy grid keys must be unique, so a list with a repeated
            // id fails here.
            items(list.size, key = { list[it].id }, contentType = { "item" }) { i -> content(this, i) }
            if (loading) item(span = { GridItemSpan(maxLineSpan) }, contentType = "busy") { Busy() }
        }
    }
    // With onRefresh, refreshing is set before the call and cleared in finally, so the indicator
    // stops even when the refresh throws or is cancelled.
    if (onRefresh == null) body()
    else PullToRefreshBox(refreshing, { scope.launch { refreshing = true; try { onRefresh() } finally { refreshing = false } } },
        Modifier.fillMaxSize()) { body() }
}

/** The videos left part-watched, newest first, to go on with; [title] shows the heading. */
@Composable
fun ContinueRow(app: AppState, title: Boolean = true) {
    // Collecting the library as state redraws the row when it changes, and the list is rebuilt
    // only when lib changes.
    val lib by app.store.lib.state.collectAsState()
    val list = remember(lib) {
        // History entries keep their stored order. Only those with a saved position are kept, at
        // most the first 20, and each is turned into a video.
        lib.hist.asSequence().filter { app.store.position(it.id) != null }.take(20).map { it.video() }.toList()
    }
    // With nothing to continue, both the row and its heading are skipped.
    if (list.isEmpty()) return
    if (title) SectionTitle(tr("Continue watching"))
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(list, key = { it.id }) { v -> VideoCard(v, app, Modifier.width(220.dp)) }
    }
}

/** One line of a top list: the label, a bar as long as [n] is of [max], and the time. */
@Composable
fun TopLine(label: String, n: Long, max: Long, color: Color = accent, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // n is divided by 60 with integer division before minutesText, so 150 shows as 2.
            Text(minutesText(n / 60), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)) {
            // The bar fills n out of max of the track, clamped to 0..1. For example, 30 of 120
            // fills a quarter. A max of 0 or less leaves it empty instead of dividing by zero.
            Box(Modifier.fillMaxHeight().fillMaxWidth(if (max > 0) (n.toFloat() / max).coerceIn(0f, 1f) else 0f)
                .clip(RoundedCornerShape(3.dp)).background(color))
        }
    }
}
