/*
 * Shows a channel page, loading it once per channel id and switching between tabs kept as a string
 * in composition state. ChannelScreen loads the page and picks the tab body. Every body gets the
 * same header lambda, which draws ChannelHeader and whose chips write the chosen tab back. Home
 * and About are drawn from the loaded page. Item and post tabs each build their own Pager, keyed
 * by id and tab, that fetches that tab and pages on with continuation tokens; postsMore fetches
 * the follow-up post pages.
 */
package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.daldeno.engine.ChannelPage
import app.daldeno.engine.InnerTube
import app.daldeno.engine.Item
import app.daldeno.engine.Page
import app.daldeno.engine.Post
import app.daldeno.engine.Shelf
import app.daldeno.engine.Video
import app.daldeno.engine.YouTube
import app.daldeno.engine.at
import app.daldeno.engine.continuationOf
import app.daldeno.engine.parsePosts
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Tab values for the two tabs the screen draws from the loaded page. Every other tab is held as
 * its browse params.
 */
private const val HOME = ""
private const val ABOUT = "about"

/**
 * A channel: its header (subscribe, auto-save, share), the tabs it lists plus About, and the open
 * tab: the home shelves, a paged grid (videos, shorts, playlists...), the posts, or the about text.
 * In kids mode a channel that isn't picked for kids is blocked.
 */
@Composable
fun ChannelScreen(app: AppState, id: String, name: String) {
    // The kids check runs before any state is set up, so a blocked channel never loads.
    if (!app.kidsAllow(id)) { KidsBlocked(app); return }
    val scope = rememberCoroutineScope()
    // page, error and tab are keyed on id, so opening another channel starts from an empty page on
    // Home.
    var page by remember(id) { mutableStateOf<ChannelPage?>(null) }
    var error by remember(id) { mutableStateOf<String?>(null) }
    // The browse params of the open tab; HOME and ABOUT stand for those two.
    var tab by remember(id) { mutableStateOf(HOME) }
    // load clears the old error first. Cancellation is rethrown so that leaving the screen stops
    // the load instead of showing it as an error. Other failures keep their message, or a
    // translated fallback when there is none.
    suspend fun load() {
        error = null
        try { page = YouTube.channel(id) } catch (e: CancellationException) { throw e } catch (e: Exception) {
            error = e.message ?: tr("Something went wrong")
        }
    }
    // Loads only while no page is held yet.
    LaunchedEffect(id) { if (page == null) load() }
    val p = page
    when {
        // The error view shows only while there is no page, and its retry runs load in the
        // screen's scope.
        p == null && error != null -> Problem(error!!) { scope.launch { load() } }
        // While loading, the passed name is shown as the title if it is not empty.
        p == null -> Column { if (name.isNotEmpty()) SectionTitle(name); Busy() }
        else -> {
            val header: @Composable () -> Unit = { ChannelHeader(app, p, tab) { tab = it } }
            // The open tab's kind is looked up by its params. Home, About and unmatched params
            // give an empty kind, and Home and About are caught before the kind is checked.
            val kind = p.tabs.firstOrNull { it.params == tab }?.kind ?: ""
            when {
                tab == HOME -> ChannelHome(app, p, header) { tab = it }
                tab == ABOUT -> LazyColumn { item { header() }; about(app, p) }
                // Both the posts and community kinds use the posts list.
                kind == "posts" || kind == "community" -> ChannelPosts(app, id, tab, header)
                else -> ChannelItems(app, id, tab, header)
            }
        }
    }
}

/**
 * Draws the banner, name line, share, subscribe and auto-save buttons, and the tab chips. It
 * collects the library so the subscribe button follows subscription changes.
 */
@Composable
private fun ChannelHeader(app: AppState, p: ChannelPage, tab: String, pick: (String) -> Unit) {
    val lib by app.store.lib.state.collectAsState()
    Column {
        // The banner is skipped when missing and is drawn at a 6:1 ratio.
        if (p.banner.isNotEmpty()) Img(p.banner, Modifier.fillMaxWidth().padding(horizontal = 12.dp).aspectRatio(6f)
            .clip(RoundedCornerShape(12.dp)))
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(p.avatar, 64)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(p.name, style = MaterialTheme.typography.titleLarge)
                Text(listOf(p.handle, p.subsText, p.videoCountText).filter { it.isNotEmpty() }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            IconButton({ app.share(p.name, "https://www.youtube.com/channel/${p.id}") },
                content = ComposableSingletonsChannelScreens.shareIcon)
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            val sub = lib.subs[p.id]
            // A stored subscription shows the tonal Subscribed button, whose action is remembered
            // per app, channel and subscription entry. Without one, Subscribe stores the id, name
            // and avatar with a true flag.
            if (sub != null) FilledTonalButton(remember(app, p.id, sub) { SubscribeAction(app, p.id, sub) }) { Text(tr("Subscribed")) }
            else Button({ app.store.subscribe(p.id, p.name, p.avatar, true) }) { Text(tr("Subscribe")) }
            AutoSaveButton(app, p.id)
        }
        // The page's featured and about tabs are left out, since the Home and About chips are
        // added separately around the list.
        val tabs = p.tabs.filter { it.kind != "featured" && it.kind != "about" }
        LazyRow(contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Chip(tab == HOME, { pick(HOME) }, tr("Home")) }
            // Each listed tab is marked selected by comparing its params with the open tab, and
            // its title goes through tr.
            items(tabs.size) { i -> Chip(tab == tabs[i].params, { pick(tabs[i].params) }, tr(tabs[i].title)) }
            item { Chip(tab == ABOUT, { pick(ABOUT) }, tr("About")) }
        }
    }
}

/** The home tab: the featured video and the shelves, or the first videos when there are no shelves. */
@Composable
private fun ChannelHome(app: AppState, p: ChannelPage, header: @Composable () -> Unit, pick: (String) -> Unit) {
    val shelves = p.shelves.items
    // A shelf click opens the shelf's playlist if it has one, else switches to its tab. Other
    // values, and shelves with neither, do nothing.
    val openTab: (Any?) -> Unit = { s ->
        if (s is Shelf) when {
            s.playlistId != null -> app.go(Screen.Playlist(s.playlistId, s.title))
            s.tabParams != null -> pick(s.tabParams)
        }
    }
    val shelf = ChannelHomeShelfItem(shelves, app, openTab)
    // Members-only videos are always dropped; shorts are dropped only when app.noShorts is set.
    val videos = p.items.items.filterIsInstance<Video>().filter { !it.members && !(app.noShorts && it.short) }
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item { header() }
        p.featured?.let { v -> item { VideoRow(v, app, large = true) } }
        items(shelves.size, key = { "s:" + shelves[it].id }) { i -> shelf(this, i) }
        // The plain video list is used only when the page has no shelves. If it is empty too, an
        // empty message shows instead.
        if (shelves.isEmpty()) {
            if (videos.isEmpty()) item { Empty(tr("This channel has no videos")) }
            items(videos.size, key = { videos[it].id }) { i -> VideoRow(videos[i], app) }
        }
    }
}

/** A tab of items (videos, shorts, live, playlists), paged. */
@Composable
private fun ChannelItems(app: AppState, id: String, tab: String, header: @Composable () -> Unit) {
    // A new Pager is made for each id and tab pair. It is given the first-page fetch and a
    // token-based follow-up fetch.
    val pager = remember(id, tab) { Pager<Item>({ YouTube.channel(id, tab).items }, { YouTube.browseMore(it) }) }
    LaunchedEffect(pager) { channelScreenLoad(pager) }
    val scope = rememberCoroutineScope()
    val noShorts = app.noShorts
    val items = pager.items.filter { !(it is Video && (it.members || (noShorts && it.short))) }
    when {
        // The error view shows only when nothing is listed, and its retry calls pager.load. Once
        // any item is listed the grid takes over, getting loading for its busy row and loadMore as
        // its paging call.
        items.isEmpty() && pager.error != null -> Column { header(); Problem(pager.error!!) { scope.launch { pager.load() } } }
        items.isEmpty() && (pager.loading || !pager.started) -> Column { header(); Busy() }
        items.isEmpty() -> Column { header(); Empty(tr("Nothing here")) }
        else -> ItemGrid(items, app, loading = pager.loading, onMore = { pager.loadMore() }, header = header)
    }
}

/** The posts tab, paged. */
@Composable
private fun ChannelPosts(app: AppState, id: String, tab: String, header: @Composable () -> Unit) {
    val pager = remember(id, tab) { Pager<Post>({ YouTube.channel(id, tab).posts }, { postsMore(it) }) }
    LaunchedEffect(pager) { channelPostsLoad(pager) }
    // posts is a copy of the pager's list taken for this composition.
    val posts = pager.items.toList()
    val post = ChannelPostsItem(posts, app)
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item { header() }
        items(posts.size, key = { posts[it].id }) { i -> post(this, i) }
        // Reaching the end of the list asks for the next page.
        if (pager.next != null && !pager.loading) item { LaunchedEffect(posts.size) { pager.loadMore() } }
        // The busy row and the empty message never show together. The empty message shows the
        // pager's error if there is one.
        if (pager.loading) item(content = ComposableSingletonsChannelScreens.postsBusyItem)
        else if (posts.isEmpty()) item { Empty(pager.error ?: tr("No posts")) }
    }
}

/** The next page of posts after [token]. */
private suspend fun postsMore(token: String): Page<Post> {
    // The token goes to the browse call. The result is looked for under
    // onResponseReceivedEndpoints, then onResponseReceivedActions, and both the posts and the next
    // token are read from that same node.
    val d = InnerTube.call("browse", mapOf("continuation" to token))
    val c = d.at("onResponseReceivedEndpoints") ?: d.at("onResponseReceivedActions")
    return Page(parsePosts(c), continuationOf(c))
}

/** The about tab: the description and the counts. */
private fun LazyListScope.about(app: AppState, p: ChannelPage) {
    item {
        Column(Modifier.padding(16.dp)) {
            // The description goes through LinkedText with the app. Each non-empty count line
            // follows it on its own line.
            if (p.description.isNotEmpty()) LinkedText(p.description, app)
            for (line in listOf(p.handle, p.subsText, p.videoCountText).filter { it.isNotEmpty() })
                Text(line, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    // The links heading and text appear only when linkText is set. linkMore is appended after a
    // space when present.
    if (p.linkText.isNotEmpty()) {
        item(content = ComposableSingletonsChannelScreens.linksHeading)
        item { Text(listOf(p.linkText, p.linkMore).filter { it.isNotEmpty() }.joinToString(" "), Modifier.padding(horizontal = 16.dp)) }
    }
}

/** A post: who and when, its text, pictures, video, playlist or poll, and its counts. */
@Composable
fun PostCard(app: AppState, post: Post) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(post.avatar, 36)
            Text(post.author, Modifier.padding(start = 10.dp), style = MaterialTheme.typography.titleSmall)
            Text(post.published, Modifier.padding(start = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        // The post's links list is passed to LinkedText along with its text.
        if (post.text.isNotEmpty()) LinkedText(post.text, app, Modifier.padding(top = 8.dp), post.links)
        if (post.images.isNotEmpty()) {
            val pictures = PostCardItemContent(post.images)
            LazyRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(post.images.size) { i -> with(pictures) { Content(i) } }
            }
        }
        post.video?.let { VideoRow(it, app) }
        post.playlist?.let { PlaylistRow(it, app) }
        // Poll choices are drawn as plain rows with no click.
        for (choice in post.poll) Text(choice, Modifier.fillMaxWidth().padding(top = 6.dp)
            .clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 12.dp, vertical = 8.dp))
        // Each count becomes null when empty so the join skips it. For example, likes 12, no
        // replies and poll votes "30 votes" give "12 likes · 30 votes". With all three empty, the
        // line is still drawn but blank.
        val counts = listOf(post.likes.takeIf { it.isNotEmpty() }?.let { "$it ${tr("likes")}" },
            post.replies.takeIf { it.isNotEmpty() }?.let { "$it ${tr("comments")}" }, post.pollVotes.ifEmpty { null })
        Text(counts.filterNotNull().joinToString(" · "), Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
