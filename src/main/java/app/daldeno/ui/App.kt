/*
 * Builds the app's root UI. App resolves language, brand, TV mode and text scale from settings and
 * the platform, then wraps everything in the theme and in locals for the platform, scaled density
 * and window width. It starts the update checks once and shows TvApp or Phone, with Raised's
 * dialogs composed after either. Phone puts a Scaffold around the screen on top of AppState's
 * stack, hides the bars on player pages and full screen, and keeps each screen's saved state under
 * its string form. Navigation, playback and dialog visibility all go through the shared AppState,
 * which MiniPlayer and UpdateDialog read and write directly.
 */
package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Remote
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** True in a narrow (phone-sized) window. */
val LocalCompact = compositionLocalOf { false }

/** True when the window is wide enough for comments beside the video. */
val LocalSideComments = compositionLocalOf { false }

/**
 * The UI root: theme, the platform and window locals, then TV mode or the phone/tablet layout
 * (top bar, the current screen of [AppState.stack], mini player and tab bar), and what AppState
 * raises (snackbar, update and what's-new dialogs, the nearby ask, the cast picker, downloads).
 */
@Composable
fun App(state: AppState) {
    val settings by state.store.settings.state.collectAsState()
    // An empty language setting falls back to the device language. This runs on every
    // recomposition, so a settings change takes effect on the next frame.
    L.lang = settings.lang.ifEmpty { state.platform.deviceLanguage() }
    state.platform.brandName?.let { L.brand = it }
    // A tvMode of 1 forces TV mode and 2 forces the phone/tablet layout. Any other value, such as
    // 0, follows what the platform reports.
    val tv = when (settings.tvMode) { 1 -> true; 2 -> false; else -> state.platform.tv }
    TubeTheme(settings.dark, state.platform::wallpaperColors, state.platform.font, settings.look) {
        val density = LocalDensity.current
        CompositionLocalProvider(
            LocalPlatform provides state.platform,
            LocalDensity provides Density(density.density, density.fontScale * settings.textScale),
        ) {
            BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                // Both flags come from the measured width. A 500dp window is compact, 1200dp gets
                // side comments, and 800dp gets neither.
                CompositionLocalProvider(
                    LocalCompact provides (maxWidth < 600.dp),
                    LocalSideComments provides (maxWidth >= 1000.dp),
                ) {
                    // The Unit key makes the checks run once each time App enters composition, not
                    // again on recomposition.
                    LaunchedEffect(Unit) { runUpdateChecks(state) }
                    if (tv) TvApp(state) else Phone(state)
                    // Raised sits outside the TV/phone branch, so the same dialogs can open in
                    // either mode.
                    Raised(state)
                }
            }
        }
    }
}

/** The dialogs AppState opens. */
@Composable
private fun Raised(state: AppState) {
    // Each dialog shows while its AppState field is non-null or set; clearing the field closes it.
    state.update?.let { UpdateDialog(state, it) }
    state.whatsNew?.let { WhatsNewDialog(state, it) }
    if (state.casting.picking) CastDialog(state)
    state.offline.asking?.let { OfflineDialog(state, it) }
}

@Composable
private fun Phone(state: AppState) {
    val people by state.store.people.state.collectAsState()
    // The who-is-watching screen replaces the whole phone layout. It needs askOnOpen and at least
    // one name, and it stays until whoAsked is set. The return skips everything below, including
    // the nearby ask and auto-save.
    if (!state.whoAsked && people.askOnOpen && people.names.isNotEmpty()) { WhoIsWatching(state, people); return }
    NearbyAsk(state)
    AutoSaveRunner(state)
    val cur = state.current
    // The player pages and full screen take the whole window.
    val bare = state.fullscreen || cur is Screen.Watch || cur == Screen.NowPlaying
    // The holder keeps saved state (such as scroll position) for each screen. This lets returning
    // to a screen with the same string key restore it.
    val pages = rememberSaveableStateHolder()
    Scaffold(
        topBar = { if (!bare) TopBar(state) },
        bottomBar = { if (!bare) Column { MiniPlayer(state); TabBar(state) } },
        snackbarHost = { SnackbarHost(state.snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // The top tabs appear only at the root of the stack and only for screens that report
            // underHome.
            if (!bare && state.stack.size == 1 && cur.underHome()) TopTabs(state)
            // Changing state.reselect discards and rebuilds the current screen's composition
            // inside its saved-state slot.
            Box(Modifier.weight(1f)) { pages.SaveableStateProvider(cur.toString()) { key(state.reselect) { ScreenOf(state, cur) } } }
        }
    }
}

/** Every destination and the composable that shows it. */
@Composable
private fun ScreenOf(app: AppState, cur: Screen) {
    when (cur) {
        Screen.Home -> HomeScreen(app)
        Screen.Shorts -> ShortsScreen(app)
        Screen.Subs -> SubsScreen(app)
        Screen.Library -> LibraryScreen(app)
        is Screen.Topic -> TopicScreen(app, cur.key)
        Screen.ManageSubs -> ManageSubsScreen(app)
        Screen.Learned -> LearnedScreen(app)
        Screen.Music -> MusicScreen(app)
        is Screen.Artist -> ArtistScreen(app, cur.id, cur.name)
        is Screen.Album -> AlbumScreen(app, cur.id, cur.title)
        is Screen.Playlist -> PlaylistScreen(app, cur.id, cur.title)
        is Screen.Local -> LocalListScreen(app, cur.key)
        is Screen.Watch -> WatchScreen(app)
        Screen.NowPlaying -> NowPlayingScreen(app)
        is Screen.Channel -> ChannelScreen(app, cur.id, cur.name)
        Screen.Downloads -> DownloadsScreen(app)
        is Screen.Search -> SearchScreen(app, cur.query)
        Screen.History -> HistoryScreen(app)
        Screen.Stats -> StatsScreen(app)
        Screen.Settings -> SettingsScreen(app)
        is Screen.SettingsPage -> SettingsPageScreen(app, cur.key)
    }
}

/** Logo (or Back on a pushed page), cast, search and settings. */
@Composable
private fun TopBar(state: AppState) {
    Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Back replaces the logo whenever anything is pushed above the root. At the root, hideLogo
        // can leave this spot empty.
        if (state.stack.size > 1) IconButton({ state.back() }) { Icon(Sym.arrowBack.outline, tr("Back")) }
        else if (!state.settings.hideLogo) Logo(Modifier.padding(start = 12.dp))
        Spacer(Modifier.weight(1f))
        CastButton(state, MaterialTheme.colorScheme.onSurface)
        // Search uses an `is` check because Search carries a query, while Settings is compared by
        // equality. Each button hides while its own screen is showing.
        if (state.current !is Screen.Search) IconButton({ state.go(Screen.Search()) }) { Icon(Sym.search.outline, tr("Search")) }
        if (state.current != Screen.Settings) IconButton({ state.go(Screen.Settings) }) { Icon(Sym.settings.outline, tr("Settings")) }
    }
}

/** The top-level tabs: Home, Shorts (unless hidden), Subscriptions, Library, Music (unless hidden). */
@Composable
private fun TabBar(state: AppState) {
    val s = state.settings
    val tabs = buildList {
        add(Tab(Screen.Home, tr("Home"), Sym.home.fill, Sym.home.outline))
        if (!state.noShorts) add(Tab(Screen.Shorts, tr("Shorts"), Sym.bolt.fill, Sym.bolt.outline))
        add(Tab(Screen.Subs, tr("Subscriptions"), Sym.subscriptions.fill, Sym.subscriptions.outline))
        add(Tab(Screen.Library, tr("Library"), Sym.videoLibrary.fill, Sym.videoLibrary.outline))
        if (!s.hideMusicTab) add(Tab(Screen.Music, tr("Music"), Sym.music.fill, Sym.music.outline))
    }
    // The highlighted tab follows the root of the stack, not the current screen, so a pushed page
    // keeps its tab lit.
    val root = state.stack.firstOrNull()
    NavigationBar {
        for (t in tabs) {
            // Topic roots sit under Home.
            val on = root == t.screen || (t.screen == Screen.Home && root is Screen.Topic)
            // A tab tap calls state.go with that tab's screen; what happens to the pushed pages
            // depends on go.
            NavigationBarItem(on, { state.go(t.screen) }, { Icon(if (on) t.on else t.off, null) }, label = { Text(t.label) })
        }
    }
}

/** What plays while its own page isn't shown: picture, title, play/pause and close. */
@Composable
private fun MiniPlayer(state: AppState) {
    val pb = state.playback
    // Without a current video the mini player is not drawn at all.
    val v = pb.video ?: return
    val ps by state.player.state.collectAsState()
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // slide holds the row's horizontal offset in pixels, and widthPx holds the row width measured
    // by onSizeChanged. Both are handed to endSlideGesture when a drag ends.
    val slide = remember { Animatable(0f) }
    val widthPx = remember { mutableStateOf(0f) }
    Box(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer)) {
        Row(Modifier.fillMaxWidth().height(64.dp).onSizeChanged { widthPx.value = it.width.toFloat() }
            .graphicsLayer { translationX = slide.value }.pointerInput(v.id) {
                // dragY adds up the vertical movement of one drag; it is reset at drag start and
                // passed to endSlideGesture. Each move event consumes the change and shifts the
                // row via snapSlideBy, while a cancelled drag animates it back.
                val dragY = Ref.FloatRef()
                detectDragGestures(
                    onDragStart = { dragY.element = 0f },
                    onDragEnd = { scope.launch { endSlideGesture(slide, haptic, state, dragY, this@pointerInput, v, widthPx) } },
                    onDragCancel = { scope.launch { slideBackToStart(slide) } },
                ) { change, d -> change.consume(); dragY.element += d.y; scope.launch { snapSlideBy(slide, d) } }
            }.clickable {
            // A tap on music opens Now Playing; a tap on anything else opens the watch page for
            // this video id.
            if (pb.music) state.go(Screen.NowPlaying) else state.go(Screen.Watch(v.id))
        }, verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.fillMaxHeight().aspectRatio(16f / 9f)) {
                // Music without video shows the song cover. If there is no song or no cover, it
                // falls back to the video thumbnail; otherwise the live player view is embedded.
                if (pb.music && !pb.withVideo) Img(pb.song?.cover ?: v.thumb, Modifier.fillMaxSize())
                else state.player.View(Modifier.fillMaxSize())
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(titleOf(v, state), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                Text(v.author, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            IconButton({ if (ps.playing) state.player.pause() else state.player.play() }) {
                Icon((if (ps.playing) Sym.pause else Sym.playArrow).fill, tr(if (ps.playing) "Pause" else "Play"))
            }
            IconButton({ pb.close() }) { Icon(Sym.close.outline, tr("Close")) }
        }
        // A 2dp progress line runs along the top edge. Its width is position divided by duration,
        // so 30000 of 120000 ms fills a quarter. The durationMs > 0 check avoids dividing by zero,
        // and coerceIn keeps the fraction between 0 and 1.
        if (ps.durationMs > 0) Box(Modifier.align(Alignment.TopStart)
            .fillMaxWidth((ps.positionMs.toFloat() / ps.durationMs).coerceIn(0f, 1f)).height(2.dp).background(Red))
    }
}

/** A newer release: install it (Android) or open its page, skip this version, or later. */
@Composable
private fun UpdateDialog(app: AppState, r: Remote.Release) {
    // A null progress means no download is running. Keying the state on r resets it when a
    // different release is shown.
    var progress by remember(r) { mutableStateOf<Float?>(null) }
    // An in-app install is offered only on Android and only when the release has a download URL.
    // Otherwise the confirm button just opens the release page.
    val install = app.platform.name == "android" && r.download != null
    // Outside taps and every button are ignored while progress is non-null, so the dialog stays
    // open during a download. On confirm, installUpdate is called only when install is true and a
    // URL exists. If it reports a start, progress becomes 0 and the callback updates it. If not,
    // the release page opens and the dialog closes.
    AlertDialog(
        onDismissRequest = { if (progress == null) app.update = null },
        title = { Text(tr("DaldeNo {v} is out").replace("{v}", r.version)) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                Text(tr("You have {v}.").replace("{v}", "1.8.0"))
                Text(tr(if (install) "Download it and install it over this one; your library stays."
                    else "Pick the file for your system on the release page."), Modifier.padding(top = 4.dp, bottom = 8.dp))
                progress?.let { p -> LinearProgressIndicator({ p }, Modifier.fillMaxWidth().padding(bottom = 8.dp)) }
                if (r.notes.isNotEmpty()) NoteLines(r.notes)
            }
        },
        confirmButton = {
            TextButton(enabled = progress == null, onClick = {
                val url = r.download
                val started = install && url != null && app.platform.installUpdate(url, { progress = it }) { ok ->
                    progress = null
                    // The completion callback clears both the progress and the dialog. A failed
                    // download falls back to opening the release page.
                    app.update = null
                    if (ok) app.toast(tr("Opening the installer..."))
                    else {
                        app.toast(tr("The download failed. Opening the release page instead."))
                        app.platform.openExternal(r.page)
                    }
                }
                if (started) progress = 0f
                else { app.platform.openExternal(r.page); app.update = null }
            }) { Text(tr(if (install) "Update now" else "Download")) }
        },
        dismissButton = {
            Row {
                // Skipping stores this version in settings as skipVersion and closes the dialog;
                // Later only closes it.
                TextButton(enabled = progress == null, onClick = {
                    app.store.settings.update { it.copy(skipVersion = r.version) }
                    app.update = null
                }) { Text(tr("Skip this version")) }
                TextButton(enabled = progress == null, onClick = { app.update = null }) { Text(tr("Later")) }
            }
        },
    )
}
