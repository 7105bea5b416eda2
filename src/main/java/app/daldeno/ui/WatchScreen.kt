/*
 * Builds the watch page for phones and tablets around the current playback. WatchScreen picks the
 * layout and owns the open flags of the comments, transcript and chapters panels. It passes
 * openers down to WatchBody, so a narrow window covers the body with a BodySheet while a wide one
 * switches the single side pane held in `side`. WatchBody, ChannelLine, Actions and ChapterList
 * read app.playback (video, details, stream, chapters, queue) and the store's library and
 * settings. User actions write back through store.setInList, store.subscribe and
 * Learn.nudgeChannel. A Back hook added by WatchScreen closes a covering panel before Back leaves
 * the page.
 */
package app.daldeno.ui

import android.content.res.Configuration
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Details
import app.daldeno.engine.Dislikes
import app.daldeno.engine.Video
import app.daldeno.rec.Learn
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The watch page ([Screen.Watch]) on phones and tablets: the player box on top (drag it down for
 * the mini player, up for full screen), then title and details, channel, actions, chapters, the
 * comments teaser, the queue and the related videos. Comments, transcript and chapters cover the
 * body on phones and sit beside it on wide windows.
 */
@Composable
fun WatchScreen(app: AppState) {
    val pb = app.playback
    // Returns before any state is remembered, so with no video the page is only the empty message.
    val v = pb.video ?: run { Empty(tr("Nothing is playing")); return }
    val settings by app.store.settings.state.collectAsState()
    val wide = LocalSideComments.current
    val scope = rememberCoroutineScope()
    val commentsOpen = remember { mutableStateOf(false) }
    val transcriptOpen = remember { mutableStateOf(false) }
    val chaptersOpen = remember { mutableStateOf(false) }
    // What the side pane of a wide window shows: "comments", "transcript", "chapters", or "" for none.
    val side = remember { mutableStateOf("comments") }
    // Runs again each time pb.transcriptAsked changes; transcriptAutoOpen gets both the wide-pane
    // state and the phone flags, so it can open the transcript in either layout.
    LaunchedEffect(pb.transcriptAsked) { transcriptAutoOpen(pb, wide, side, transcriptOpen, commentsOpen) }
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Runs again on each orientation change; the first argument is true only on touch devices that
    // aren't TVs.
    LaunchedEffect(landscape) { applyRotation(app.platform.touch && !app.platform.tv, app, landscape) }
    // Back closes what covers the body before it leaves the page.
    DisposableEffect(app) {
        // The hook returns true only when it closed something. It takes the first open flag in the
        // order comments, transcript, chapters and clears it, and `!= null` turns "found one" into
        // the result. With transcript and chapters open, one Back closes the transcript, the next
        // the chapters, and a third gets false so Back goes on.
        val hook: () -> Boolean = {
            listOf(commentsOpen, transcriptOpen, chaptersOpen).firstOrNull { it.value }?.let { it.value = false } != null
        }
        app.backHooks += hook
        BackHookDispose(app, hook)
    }
    val d = pb.details
    // Null both while details are missing or carry no token and when the user hides comments, so
    // every comments entry point below hangs on this one value.
    val token = d?.commentsToken?.takeIf { !settings.hideComments }

    // Full screen shows only the video, plus a 400 dp comments column when the window is wide,
    // fsComments is set and there is a token; closing that panel clears fsComments, and the return
    // skips the normal layout.
    if (app.fullscreen) {
        Row(Modifier.fillMaxSize().background(Color.Black)) {
            VideoArea(app, Modifier.weight(1f).fillMaxHeight(), fullscreen = true)
            if (wide && app.fsComments && token != null) Box(Modifier.width(400.dp).fillMaxHeight()
                .background(MaterialTheme.colorScheme.surface)) { CommentsPanel(app, token, d) { app.fsComments = false } }
        }
        return
    }

    // Each opener acts on the layout in effect: on a wide window it switches the side pane's
    // content, on a narrow one it sets the flag that shows a BodySheet.
    val openComments = { if (wide) side.value = "comments" else commentsOpen.value = true }
    val openTranscript = { if (wide) side.value = "transcript" else transcriptOpen.value = true }
    val openChapters = { if (wide) side.value = "chapters" else chaptersOpen.value = true }
    // Also a key of the player box's pointerInput, so the pull gesture is rebuilt whenever a sheet
    // opens or closes.
    val covered = commentsOpen.value || transcriptOpen.value || chaptersOpen.value
    // How far the page follows a downward pull on the player; past backAt it goes to the mini player.
    val pull = remember { Animatable(0f) }
    // A pixel threshold, so it scales with density: at density 2.75, 160 dp is 440 px.
    val backAt = with(LocalDensity.current) { 160.dp.toPx() }
    // The whole page slides down by pull.value and fades with alpha 1 - pull/1200 clamped to
    // 0..0.5. A 300 px pull gives 0.75, and from 600 px on it stays at 0.5.
    Column(Modifier.fillMaxSize().graphicsLayer { translationY = pull.value; alpha = 1f - (pull.value / 1200f).coerceIn(0f, 0.5f) }
        .background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
        // Each drag delta snaps pull forward but never below 0, so an upward drag on a resting
        // page doesn't move it. On release, a pull past backAt or a velocity over 1500 calls
        // app.back() and resets pull at once; anything less animates back to 0.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).pointerInput(app.platform.touch, covered, block = WatchScreenPlayerBoxPull(
            app.platform.touch, if (covered) Modifier else null,
            { dy -> scope.launch { pull.snapTo((pull.value + dy).coerceAtLeast(0f)) } }, app,
            { vel -> scope.launch { if (pull.value > backAt || vel > 1500f) { app.back(); pull.snapTo(0f) } else pull.animateTo(0f) } },
        ))) {
            VideoArea(app, Modifier.fillMaxSize())
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (wide) Row(Modifier.fillMaxSize()) {
                WatchBody(app, v, d, token != null, Modifier.weight(1f), openComments, openTranscript, openChapters)
                // The pane exists only while side is non-empty. Closing comments sets it to "",
                // which hides the pane. Closing the transcript or chapters returns it to
                // "comments", and the transcript close also clears transcriptOpen.
                if (side.value.isNotEmpty()) Box(Modifier.width(420.dp).fillMaxHeight().background(MaterialTheme.colorScheme.surfaceContainerLow)) {
                    // Any value other than "transcript" or "chapters", "comments" included, lands
                    // in the else branch and shows comments, or "No comments" without a token.
                    when (side.value) {
                        "transcript" -> TranscriptPanel(app) { side.value = "comments"; transcriptOpen.value = false }
                        "chapters" -> ChapterList(app) { side.value = "comments" }
                        else -> if (token != null) CommentsPanel(app, token, d) { side.value = "" } else Empty(tr("No comments"))
                    }
                }
            } else {
                WatchBody(app, v, d, token != null, Modifier.fillMaxSize(), openComments, openTranscript, openChapters)
                // The sheets are drawn in this order inside one Box, so if several flags are set,
                // the chapters sheet covers the transcript, which covers the comments.
                if (commentsOpen.value && token != null) BodySheet(commentsOpen) { CommentsPanel(app, token, d) { commentsOpen.value = false } }
                if (transcriptOpen.value) BodySheet(transcriptOpen) { TranscriptPanel(app) { transcriptOpen.value = false } }
                if (chaptersOpen.value) BodySheet(chaptersOpen) { ChapterList(app) { chaptersOpen.value = false } }
            }
        }
    }
}

/** Everything under the player, as one list. */
@Composable
private fun WatchBody(
    app: AppState, v: Video, d: Details?, hasComments: Boolean, modifier: Modifier,
    openComments: () -> Unit, openTranscript: () -> Unit, openChapters: () -> Unit,
) {
    val pb = app.playback
    val settings = app.store.settings.value
    // Keyed on the video id, so each new video starts with the short title and the description
    // hidden.
    var described by remember(v.id) { mutableStateOf(false) }
    val chapters = pb.chapters
    LazyColumn(modifier, contentPadding = PaddingValues(bottom = 24.dp)) {
        // The error block is the first item. Try again replays from the player's current position
        // rather than from the start.
        pb.error?.let { err ->
            item {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(err, color = MaterialTheme.colorScheme.error)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button({ pb.replay(app.player.state.value.positionMs) }, content = tryAgainLabel)
                        OutlinedButton({ app.platform.openExternal("https://www.youtube.com/watch?v=${v.id}") }, content = openOnYouTubeLabel)
                    }
                }
            }
        }
        item {
            // Tapping the title block toggles described, which lets the title run to 6 lines and
            // adds the description item below.
            Column(Modifier.fillMaxWidth().clickable { described = !described }.padding(horizontal = 16.dp, vertical = 12.dp)) {
                Text(titleOf(v, app), style = MaterialTheme.typography.titleLarge, maxLines = if (described) 6 else 2,
                    overflow = TextOverflow.Ellipsis)
                // Once details are loaded their texts are used even when empty; the video's own
                // texts stand in only while d is null. Empty entries are dropped, so " · " appears
                // only between two non-empty values.
                val line = listOf(d?.viewsText ?: v.viewsText, d?.publishedText ?: v.publishedText).filter { it.isNotEmpty() }
                if (line.isNotEmpty()) Text(line.joinToString(" · "), Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        item { SmartCard(app, v) }
        item { ChannelLine(app, v, d) }
        item { Actions(app, v, d, openTranscript) }
        // The description is taken only from a stream whose id matches the video, so a stream left
        // over from the previous video shows nothing.
        val description = pb.stream?.takeIf { it.id == v.id }?.description.orEmpty()
        if (described && description.isNotEmpty()) item {
            LinkedText(description, app, Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                onTimeClick = { app.player.seekTo(it * 1000L) })
        }
        if (chapters.isNotEmpty()) {
            item {
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Chapters"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    TextButton(openChapters) { Text(tr("All")) }
                }
            }
            item {
                // A tap on a card jumps there and plays.
                val cards = ChapterCardsItem(chapters, app) { app.player.play() }
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Keys come from each chapter's startMs, and lazy-list keys must be unique, so
                    // two chapters may not share a start time.
                    items(chapters.size, key = ChapterCardsKey({ it.startMs }, chapters), contentType = ChapterCardsNoContentType) { i -> cards(this, i) }
                }
            }
        }
        if (hasComments && d != null) item {
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceContainer).clickable(onClick = openComments).padding(16.dp)) {
                // The count follows after two spaces only when it is non-empty.
                Text(tr("Comments") + if (d.commentsCount.isNotEmpty()) "  " + d.commentsCount else "",
                    style = MaterialTheme.typography.titleSmall)
            }
        }
        val queue = pb.queue
        if (queue.isNotEmpty()) {
            item { SectionTitle(tr("Queue")) }
            // Queue keys start with "q" and related keys with "r", so a video in both lists still
            // gets distinct keys in the same LazyColumn.
            itemsIndexed(queue, key = { _, q -> "q" + q.id }) { i, q ->
                VideoRow(q, app, extra = listOfNotNull(
                    if (i > 0) tr("Move up") to MoveEarlier(pb, q, i) else null,
                    if (i < queue.lastIndex) tr("Move down") to MoveLater(pb, q, i) else null,
                    tr("Remove from queue") to Unqueue(pb, q),
                ), onClick = OpenFromQueue(pb, q, queue, app))
            }
        }
        // Entries that aren't Video are dropped, and so is the playing video itself; the whole
        // section also hides when hideRelated is set.
        val related = d?.related.orEmpty().filterIsInstance<Video>().filter { it.id != v.id }
        if (!settings.hideRelated && related.isNotEmpty()) {
            item { SectionTitle(tr("Up next")) }
            itemsIndexed(related, key = { _, r -> "r" + r.id }) { i, r ->
                VideoRow(r, app, extra = listOf(tr("Play all from here") to WatchFromIndexAction(app, r, related, i)),
                    onClick = WatchVideoAction(app, r))
            }
        }
    }
}

/** The channel: picture, name and subscribers, and the subscribe button. */
@Composable
private fun ChannelLine(app: AppState, v: Video, d: Details?) {
    val lib by app.store.lib.state.collectAsState()
    val avatar = channelAvatar(app, v.channelId, d?.avatar.orEmpty())
    // Keyed on the channel and on whether the avatar is empty, so a fetch starts only for a
    // channel with no known picture and does nothing once one arrives.
    LaunchedEffect(v.channelId, avatar.isEmpty()) { if (avatar.isEmpty() && v.channelId.isNotEmpty()) ChannelAvatars.fetch(app, v.channelId) }
    // The row opens the channel only when there is a channel id; the subscribe button below needs
    // one too.
    Row(Modifier.fillMaxWidth().clickable(enabled = v.channelId.isNotEmpty()) { app.openChannel(v.channelId, v.author) }
        .padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(avatar, 40)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(v.author, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val subs = d?.subsText.orEmpty()
            if (subs.isNotEmpty()) Text(subs,
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        if (v.channelId.isNotEmpty()) {
            val subbed = v.channelId in lib.subs
            // The toggle asks for the opposite of the current library state and passes along the
            // avatar found above.
            val toggle = { app.store.subscribe(v.channelId, v.author, avatar, !subbed) }
            if (subbed) OutlinedButton(toggle) { Text(tr("Subscribed")) } else Button(toggle) { Text(tr("Subscribe")) }
        }
    }
}

/** Like, dislike, watch later, save, share, download, cast, picture-in-picture and transcript. */
@Composable
private fun Actions(app: AppState, v: Video, d: Details?, openTranscript: () -> Unit) {
    val lib by app.store.lib.state.collectAsState()
    val store = app.store
    val showDislikes = store.settings.value.showDislikes
    // Reloaded whenever the video or the showDislikes setting changes; it stays null while the
    // setting is off.
    val votes by produceState<Dislikes.Votes?>(null, v.id, showDislikes) { value = if (showDislikes) Dislikes.votes(v.id) else null }
    val liked = lib.likes.any { it.id == v.id }
    val disliked = v.id in lib.dislikes
    val later = lib.wl.any { it.id == v.id }
    var saving by remember { mutableStateOf(false) }
    var naming by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    val near by app.near.devices.collectAsState()
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The label is the first of three: the details' like text when non-empty, the compact like
        // count from votes, or "Like".
        val likes = d?.likesText?.takeIf { it.isNotEmpty() } ?: votes?.let { compact(it.likes) } ?: tr("Like")
        // Liking nudges the channel's score by 1.0, and disliking below nudges it by -1.5. Undoing
        // either leaves the score as it is.
        Action(if (liked) Sym.thumbUp.fill else Sym.thumbUp.outline, likes) {
            store.setInList("likes", v, !liked)
            if (!liked) Learn.nudgeChannel(store, v.channelId, v.author, 1.0)
        }
        Action(if (disliked) Sym.thumbDown.fill else Sym.thumbDown.outline, votes?.let { compact(it.dislikes) } ?: tr("Dislike")) {
            store.setInList("dislikes", v, !disliked)
            if (!disliked) Learn.nudgeChannel(store, v.channelId, v.author, -1.5)
        }
        Action(if (later) Sym.watchLater.fill else Sym.watchLater.outline, tr("Watch later")) { store.setInList("wl", v, !later) }
        Box {
            Action(Sym.libraryAdd.outline, tr("Save")) { saving = true }
            // Each playlist row toggles this video's membership and shows a check when it is
            // already in. "New playlist" closes the menu and opens the name dialog.
            DropdownMenu(saving, { saving = false }) {
                for ((id, p) in lib.playlists) {
                    val has = p.items.any { it.id == v.id }
                    DropdownMenuItem({ Text(p.title) }, { store.setInList(id, v, !has); saving = false },
                        trailingIcon = if (has) ({ Icon(Sym.check.fill, null) }) else null)
                }
                DropdownMenuItem({ Text(tr("New playlist")) }, { saving = false; naming = true })
            }
        }
        Action(Sym.share.outline, tr("Share")) { app.share(v.title, "https://youtu.be/${v.id}") }
        // Where the platform can download, this sets app.offline.asking; elsewhere it calls
        // app.download.
        if (app.platform.canDownload) Action(Sym.download.outline, tr("Download")) { app.offline.asking = v }
        else Action(Sym.download.outline, tr("Download")) { app.download(v) }
        CastButton(app, MaterialTheme.colorScheme.onSurface)
        // Shown only with the nearby setting on and at least one device found.
        if (store.settings.value.nearby && near.isNotEmpty()) Action(Sym.LiveTv.outline, tr("Other device")) { sending = true }
        // Picture-in-picture is offered only where the platform supports it and nothing is being
        // cast.
        if (app.platform.canPip && app.casting.link == null) Action(Sym.pictureInPicture.outline, tr("Picture-in-picture")) { app.platform.startPip() }
        val captions = app.playback.stream?.takeIf { it.id == v.id }?.captions.orEmpty()
        // The transcript button needs captions on the stream of this very video and no music
        // playback.
        if (captions.isNotEmpty() && !app.playback.music) Action(Sym.transcript.outline, tr("Transcript"), openTranscript)
    }
    // The dialog is composed outside the scrolling row. NameDialog already trims the text and
    // disables OK on blank input, and this check skips empty names once more.
    if (naming) NameDialog(tr("New playlist"), "", { naming = false }) { name ->
        naming = false
        if (name.isNotBlank()) store.newPlaylist(name, v)
    }
    if (sending) SendToDialog(app, v) { sending = false }
}

@Composable
private fun Action(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Clipping comes before background and clickable, so both the fill and the touch ripple take
    // the pill shape.
    Row(Modifier.height(36.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceContainerHigh)
        .clickable(onClick = onClick).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp))
        Text(label, Modifier.padding(start = 6.dp), style = MaterialTheme.typography.labelLarge, maxLines = 1)
    }
}

/** The chapters as a list; a tap jumps there and closes it. */
@Composable
private fun ChapterList(app: AppState, onClose: () -> Unit) {
    // Collected so the list recomposes as the position moves, keeping the current-chapter mark up
    // to date.
    val ps by app.player.state.collectAsState()
    val chapters = app.playback.chapters
    // The current chapter is the last one starting at or before the position, so this needs the
    // chapters in start order. With starts 0, 60000 and 120000 ms and the position at 75000, it
    // picks the second; it is null only before the first start.
    val now = chapters.lastOrNull { it.startMs <= ps.positionMs }
    val rows = ChapterItemContent(chapters, app.player, onClose, now)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Chapters"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = onClose, content = closeIcon)
        }
        // One row per chapter index, built by ChapterItemContent with the current chapter and the
        // close callback.
        LazyColumn(Modifier.fillMaxSize()) { items(chapters.size) { i -> with(rows) { Content(i) } } }
    }
}

/** A panel over the body, shut by its close button, Back, or a pull down on its grip. */
@Composable
private fun BodySheet(open: MutableState<Boolean>, content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    // down is the sheet's vertical offset in pixels. tall is updated with each size change, so the
    // grip handler can measure a pull against the sheet's height.
    val down = remember { Animatable(0f) }
    val tall = remember { mutableStateOf(0f) }
    Column(Modifier.fillMaxSize().onSizeChanged { tall.value = it.height.toFloat() }
        .offset { IntOffset(0, down.value.roundToInt()) }
        .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
        .pointerInput(Unit, WatchSheetTapHandler)) {
        // Only this 20 dp grip strip takes the pull, with the scope, the offset, the height and
        // the open flag it may clear.
        Box(Modifier.fillMaxWidth().height(20.dp).pointerInput(Unit, WatchScreenPhoneBodyGrip(scope, down, tall, open)),
            contentAlignment = Alignment.Center) {
            Box(Modifier.size(36.dp, 4.dp).clip(CircleShape).background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)))
        }
        Box(Modifier.weight(1f).fillMaxWidth()) { content() }
    }
}
