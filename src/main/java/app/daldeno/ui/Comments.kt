/*
 * Shows a video's comments as a paged list and draws each comment with its replies. CommentsPanel
 * keeps one Pager per continuation token and starts its first load once. It then asks for more
 * pages from a snapshotFlow that watches how close the last visible row is to the end of the
 * loaded items. Each row is a CommentView, which can create its own Pager for replies and draws
 * every reply with CommentView again. BoneComment draws the placeholder rows shown before the
 * first page arrives.
 */
package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Comment
import app.daldeno.engine.Details
import app.daldeno.engine.YouTube
import kotlinx.coroutines.launch

/**
 * The comments of a video, page by page from [token] (the watch page's comments continuation):
 * bone rows while the first page loads, then the comments, the next page fetched as the list
 * nears its end. [details] gives the advertised count.
 */
@Composable
fun CommentsPanel(app: AppState, token: String, details: Details, onClose: () -> Unit) {
    // The pager is remembered per token, so a new token gives a fresh pager and drops the old
    // items. The first lambda fetches the first page. The second is called with whatever value the
    // pager passes in for later pages.
    val pager = remember(token) { Pager<Comment>({ YouTube.comments(token) }, { YouTube.comments(it) }) }
    val scope = rememberCoroutineScope()
    // The started check stops a restarted effect on the same remembered pager from loading the
    // first page a second time.
    LaunchedEffect(pager) { if (!pager.started) pager.load() }
    val list = rememberLazyListState()
    // Within three rows of the end, the next page is asked for; the pager ignores asks while busy.
    LaunchedEffect(pager, list) {
        // This emits a pair of the item count and whether the last visible index is at least size
        // − 3. With 20 items, a visible index of 17 gives 17 >= 17, so near is true. Because the
        // count is part of the pair, a page that arrives while the list is still near the end
        // emits again and asks for the next page. With no visible rows the index falls back to 0,
        // and with 0 items that also counts as near, which is why the collector checks isNotEmpty.
        snapshotFlow { pager.items.size to ((list.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= pager.items.size - 3) }
            .collect { (_, near) -> if (near && pager.started && pager.items.isNotEmpty()) loadMoreComments(pager) }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Comments"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The count is shown only when the details carry one, and it is printed as given.
            if (details.commentsCount.isNotEmpty()) Text("  " + details.commentsCount,
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onClose, content = secondaryCloseIcon)
        }
        val items = pager.items
        val error = pager.error
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), list) {
            // The order of these cases matters. Before the first load, only bones show. An error
            // replaces the list only while nothing has loaded, so a failed later page keeps the
            // comments already shown. Retry calls load on the same pager.
            when {
                !pager.started -> items(6, itemContent = boneCommentItem)
                error != null && items.isEmpty() -> item { Problem(error) { scope.launch { pager.load() } } }
                items.isEmpty() -> item(content = noCommentsItem)
                else -> items(items.size, key = CommentsKey({ it.id }, items), contentType = CommentsNoContentType,
                    itemContent = WatchScreenCommentsItemContent(items, app))
            }
            // A spinner row goes below whatever the list shows whenever the started pager is
            // loading.
            if (pager.started && pager.loading) item { Busy() }
        }
        TextButton(
            onClick = { app.platform.openExternal("https://www.youtube.com/watch?v=${app.playback.video?.id.orEmpty()}") },
            modifier = Modifier.align(Alignment.CenterHorizontally),
            content = commentOnYouTubeLabel,
        )
    }
}

/** One comment: picture, author, text (translated in place on request), likes and its replies. */
@Composable
fun CommentView(app: AppState, c: Comment) {
    val scope = rememberCoroutineScope()
    // An empty language setting falls back to the device language. That language decides whether
    // the translate button shows and is passed to the translation toggle.
    val lang = app.store.settings.value.lang.ifEmpty { app.platform.deviceLanguage() }
    val avatar = channelAvatar(app, c.channelId, c.avatar)
    // Comments without a picture get their channel's, three channels at a time.
    LaunchedEffect(c.channelId) { if (avatar.isEmpty() && c.channelId.isNotEmpty()) ChannelAvatars.fetch(app, c.channelId) }
    // There is one reply pager per comment, remembered by comment id. It stays null until the
    // replies button is pressed, so replies are fetched only on demand.
    var replies by remember(c.id) { mutableStateOf<Pager<Comment>?>(null) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.Top) {
        // The avatar opens the channel only when the comment has a channel id.
        Avatar(avatar, 32, Modifier.clickable(enabled = c.channelId.isNotEmpty()) { app.openChannel(c.channelId, c.author) })
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            // For author A, published "2 days ago" and pinned, this gives "A · 2 days ago ·
            // Pinned". Empty parts add no separator.
            val byline = c.author + (if (c.published.isNotEmpty()) " · " + c.published else "") +
                (if (c.pinned) " · " + tr("Pinned") else "")
            Text(byline, color = if (c.byCreator) accent else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium)
            // Timestamps in a comment jump the video there.
            LinkedText(app.translations.shownText(c.id) ?: c.text, app, Modifier.padding(top = 2.dp),
                onTimeClick = { app.player.seekTo(it * 1000L) })
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Sym.thumbUp.outline, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(c.likes, Modifier.padding(start = 6.dp, end = 8.dp), style = MaterialTheme.typography.labelMedium)
                // The button needs translation support and a text judged not to need translating
                // into lang. It is disabled while this comment's translation is busy, and its
                // label flips once a translated text is being shown.
                if (app.platform.canTranslate && !needsNoTranslation(c.text, lang)) TextButton(
                    onClick = { scope.launch { toggleCommentTranslation(app, c, lang) } },
                    enabled = !app.translations.busy(c.id),
                ) { Text(tr(if (app.translations.shownText(c.id) != null) "Show original" else "Translate")) }
            }
            val token = c.repliesToken
            val open = replies
            // The button appears only before replies are opened, with a token and a positive
            // count. The pager is stored first, which hides the button, and then its first load
            // starts.
            if (open == null && token != null && c.replies > 0) TextButton(onClick = {
                val p = Pager<Comment>({ YouTube.comments(token) }, { YouTube.comments(it) })
                replies = p
                scope.launch { p.load() }
            }) { Text(tr("{n} replies").replace("{n}", c.replies.toString())) }
            if (open != null) {
                // Each reply is drawn by this same composable inside the parent's text column, so
                // replies sit indented under it.
                for (r in open.items) CommentView(app, r)
                // While loading, a spinner takes the place of the more button. The button shows
                // only while the pager has a next value.
                if (open.loading) Busy(Modifier.fillMaxWidth().padding(8.dp))
                else if (open.next != null) TextButton(onClick = { scope.launch { loadMoreComments(open) } }, content = moreRepliesLabel)
            }
        }
    }
}

/** A grey stand-in of a comment while the list loads. */
@Composable
fun BoneComment() {
    // A circle and three bars stand in for the avatar, the byline and two lines of text, all in
    // surfaceVariant.
    val bone = MaterialTheme.colorScheme.surfaceVariant
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        Box(Modifier.size(32.dp).clip(CircleShape).background(bone))
        Column(Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.width(120.dp).height(10.dp).clip(RoundedCornerShape(5.dp)).background(bone))
            Box(Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(6.dp)).background(bone))
            Box(Modifier.width(180.dp).height(12.dp).clip(RoundedCornerShape(6.dp)).background(bone))
        }
    }
}
