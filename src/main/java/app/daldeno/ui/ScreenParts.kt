package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.daldeno.data.Sub
import app.daldeno.engine.Channel
import app.daldeno.engine.Item
import app.daldeno.engine.MusicCard
import app.daldeno.engine.Page
import app.daldeno.engine.Playlist
import app.daldeno.engine.Post
import app.daldeno.engine.Video
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small parts the list screens share: the pager they page with, shelf tiles, and the pieces of
// the home layout's picks and shelves.

/** A [Pager] kept per [key] that loads its first page when first shown. */
@Composable
fun <T> rememberPager(key: String, first: suspend () -> Page<T>, more: suspend (String) -> Page<T>): Pager<T> {
    val pager = remember(key) { Pager(first, more) }
    LaunchedEffect(pager) { if (!pager.started) pager.load() }
    return pager
}

/** What a pager tells its items apart by: the id of an item or a post, else the value itself. */
internal fun idOf(x: Any?): Any? = when (x) {
    is Item -> x.id
    is Post -> x.id
    else -> x
}

/** Keeps text-heavy content (posts) at a readable width on wide windows. */
@Composable
fun Narrow(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        Box(Modifier.widthIn(max = 720.dp).fillMaxWidth()) { content() }
    }
}

/** An artist's or album's card: its art, title and subtitle. */
@Composable
fun CardTile(card: MusicCard, onClick: () -> Unit) {
    val shape = if (card.kind == "artist") RoundedCornerShape(50) else RoundedCornerShape(10.dp)
    Column(Modifier.width(150.dp).tvClickable(RoundedCornerShape(10.dp), onClick)) {
        Img(card.art, Modifier.fillMaxWidth().aspectRatio(1f).clip(shape))
        Text(card.title, Modifier.padding(top = 6.dp), maxLines = 2, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall)
        if (card.subtitle.isNotEmpty()) Text(card.subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** Opens the artist's or album's page of a card. */
internal fun CardTileAction(app: AppState, card: MusicCard): () -> Unit = OpenCardAction(app, card)

/** Watches a library entry's video. */
internal fun PlayVideoAction(app: AppState, v: Video): () -> Unit = WatchVideoAction(app, v)

/**
 * A subscription in the channel strip: in the feed it narrows the list to that channel (again:
 * back to all); with the feed off it opens the channel.
 */
internal fun SubClickAction(app: AppState, handle: String, s: Sub): () -> Unit =
    if (app.settings.subsFeedOff) SubsScreenChannelAction(app, handle, s)
    else { { app.store.settings.update { it.copy(subsGroup = if (it.subsGroup == handle) "" else handle) } } }

/** One item of a shelf: a video plays the shelf from it, a playlist or channel opens its page. */
@Composable
fun Tile(app: AppState, item: Item, videos: List<Item>) {
    when (item) {
        is Video -> VideoCard(item, app, Modifier.width(260.dp), onClick = {
            val list = videos.filterIsInstance<Video>()
            app.play(list, list.indexOf(item).coerceAtLeast(0))
        })
        is Playlist -> Column(Modifier.width(260.dp).tvClickable { app.go(Screen.Playlist(item.id, item.title)) }) {
            Img(item.thumb, Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)))
            Text(item.title, Modifier.padding(top = 8.dp), maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall)
            Text(listOf(item.author, item.count).filter { it.isNotEmpty() }.joinToString(" · "), maxLines = 1,
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        is Channel -> Column(Modifier.width(120.dp).tvClickable { app.openChannel(item.id, item.name) },
            horizontalAlignment = Alignment.CenterHorizontally) {
            Avatar(item.avatar, 96)
            Text(item.name, Modifier.padding(top = 6.dp), maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** A channel's shelf: its title (with View all when it leads somewhere) and its items in a row. */
@Composable
fun ShelfRow(app: AppState, shelf: app.daldeno.engine.Shelf, openTab: (Any?) -> Unit) {
    Heading(shelf.title, 16.dp) {
        if (shelf.playlistId != null || shelf.tabParams != null)
            TextButton({ openTab(shelf) }, content = ComposableSingletonsChannelScreens.viewAllButtonContent)
    }
    val content = ShelfRowItemContent(shelf.items, app, shelf.items)
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        items(shelf.items.size, key = { shelf.items[it].id }) { i -> with(content) { Content(i) } }
    }
}

// ── The home layout's parts (Home2) ─────────────────────────────────────

/** One shelf of the home layout, fading in the first time it shows; [cardWidths] holds card widths by shelf. */
@Composable
internal fun homeShelfItem(shelf: Shelf, index: Int, seen: HashSet<String>, state: AppState, cardWidths: HashMap<String, Dp>,
    gap: Dp, scope: LazyItemScope) {
    Column(Modifier.arrive("shelf:${shelf.key}", index, seen)) {
        Heading(shelf.title, gap)
        LazyRow(contentPadding = PaddingValues(horizontal = gap), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(shelf.videos, key = { it.id }) { v -> VideoCard(v, state, Modifier.width(cardWidths[shelf.key] ?: 280.dp)) }
        }
    }
}

/** One row of [per] cards under the shelves; a short last row keeps its cards' width. */
@Composable
fun homeRowItem(compact: Boolean, gap: Dp, rows: List<List<Video>>, seen: HashSet<String>, per: Int, state: AppState,
    scope: LazyItemScope, index: Int) {
    val row = rows[index]
    Row(Modifier.fillMaxWidth().padding(horizontal = if (compact) 0.dp else gap - 5.dp)
        .arrive("row:${row.first().id}", index, seen)) {
        row.forEach { v -> Box(Modifier.weight(1f)) { GlassCard(v, state, scale = true) } }
        repeat(per - row.size) { Spacer(Modifier.weight(1f)) }
    }
}

/** One page of the picks carousel. */
@Composable
fun picksPage(state: AppState, picks: List<Video>, scope: PagerScope, page: Int) = HeroCard(picks[page], state)

/** The pick before (the last after the first). */
fun picksPrevious(scope: CoroutineScope, pager: PagerState, picks: List<Video>) {
    scope.launch { pager.animateScrollToPage((pager.currentPage - 1 + picks.size) % picks.size) }
}

/** The next pick (the first after the last). */
fun picksNext(scope: CoroutineScope, pager: PagerState, picks: List<Video>) {
    scope.launch { pager.animateScrollToPage((pager.currentPage + 1) % picks.size) }
}

/** The pick of dot [i]. */
fun picksDot(scope: CoroutineScope, pager: PagerState, i: Int) {
    scope.launch { pager.animateScrollToPage(i) }
}

/** A pick's channel chip opens the channel. */
fun onChannelClick(app: AppState, v: Video) = app.openChannel(v.channelId, v.author)

@Composable
fun BackIcon() = Icon(Sym.arrowBack.outline, tr("Back"))

@Composable
fun ForwardIcon() = Icon(Sym.chevronRight.outline, tr("Forward"))
