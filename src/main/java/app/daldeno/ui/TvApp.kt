package app.daldeno.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.daldeno.data.People
import app.daldeno.data.Store
import app.daldeno.engine.Sys

import kotlinx.coroutines.delay

/** TV root: a focus-expandable LEFT rail beside a content pane instead of a bottom nav. The rail
 *  widens with labels while it holds focus, and a rail pick moves focus into the content. The
 *  full-screen Watch page hides the rail. Back on a root page first moves focus to the rail; on
 *  Home a second Back within 2.5 s leaves. Each content area is a [focusGroup], and [TvScroll]
 *  keeps the focused item in view. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TvApp(app: AppState) {
    val people by app.store.people.state.collectAsState()
    // Returning before any remember means the rail's focus state is only created once the question
    // has been answered.
    if (!app.whoAsked) { WhoIsWatching(app, people); return }   // ask who's watching first
    val cur = app.current
    val screen = app.stack.firstOrNull()
    val railFocus = remember { FocusRequester() }
    val contentFocus = remember { FocusRequester() }
    val railOpen = remember { mutableStateOf(false) }     // focus is in the rail (so it is expanded)
    val anyFocus = remember { mutableStateOf(false) }     // does ANY TV surface hold focus?
    val lastBack = remember { mutableLongStateOf(0L) }    // double-tap-Back exit clock
    val rootKey = remember { mutableLongStateOf(0L) }     // bumped on every rail pick → restarts the focus landing
    val intoContent = remember { mutableStateOf(false) }  // a rail PICK asked to move focus into the page
    val inWatch = cur is Screen.Watch
    val focusManager = LocalFocusManager.current
    val isDesktop = app.platform.name == "desktop"

    NearbyAsk(app)

    AutoSaveRunner(app)
    // TV Back hook: returns whether the press was handled here.
    DisposableEffect(Unit) {
        // Order matters. Watch and pushed pages are never handled here. A page-focused Back is
        // always taken to move focus to the rail. Only a rail-focused Back on Home reaches the
        // exit timer, and false lets the press go on unhandled.
        app.tvBack = {
            if (app.current is Screen.Watch || app.stack.size > 1) false
            else if (!railOpen.value) { runCatching { railFocus.requestFocus() }; true }   // focus in the page → Back moves it to the rail
            else if (app.current != Screen.Home) false
            else { val t = Sys.nowMs(); if (t - lastBack.longValue < 2500) false
                   else { lastBack.longValue = t; app.toast(tr("Press Back again to leave")); true } }
        }
        // Resets the hook so a Back after this composable leaves is not handled by a closure over
        // its dead focus state.
        onDispose { app.tvBack = { false } }
    }
    // Focus landing: for ~6 s after a page change or rail pick, put focus into the content pane
    // while nothing holds it, or while a pending rail pick still sits on the rail.
    LaunchedEffect(cur, rootKey.longValue) {
        // inWatch comes from cur, which keys this effect, so a Watch page never starts the loop.
        if (inWatch) return@LaunchedEffect   // nothing to focus over the player
        var ticks = 0
        while (ticks < 40) {
            // 60 ms, then 39 × 150 ms, gives about 5.9 s of retries before the landing gives up.
            delay(if (ticks == 0) 60L else 150L)
            // Done once a rail pick has left the rail and something else holds focus. Clearing
            // intoContent stops later ticks from pulling focus again.
            if (intoContent.value && anyFocus.value && !railOpen.value) { intoContent.value = false; break }   // the pick reached the page
            // && binds tighter than ||. This pulls focus when nothing holds it, or when a pick is
            // pending and focus is still on the rail.
            if (!anyFocus.value || intoContent.value && railOpen.value) runCatching { contentFocus.requestFocus() }
            ticks++
        }
        // Also clears a pick that never landed, so the next page change doesn't treat it as
        // pending.
        intoContent.value = false
    }

    // Remembered so one spec instance is provided across recompositions to every scrollable inside
    // the TV UI.
    val scroll = remember { TvScroll(160f, 160f, false) }
    CompositionLocalProvider(LocalBringIntoViewSpec provides scroll) {
        Box(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
                .onFocusChanged { anyFocus.value = it.hasFocus }
                .onKeyEvent { e ->
                    // Back (Escape on desktop) goes through the TV back hook; on desktop the arrows move focus like a D-pad
                    if (e.type != KeyEventType.KeyDown) false
                    else when (e.key) {
                        // Returning the hook's result lets an unhandled Back keep propagating.
                        Key.Back -> app.tvBack?.invoke() == true
                        Key.Escape -> isDesktop && app.tvBack?.invoke() == true
                        // A false result, where no move was possible or the platform isn't
                        // desktop, leaves the key for others.
                        Key.DirectionLeft -> isDesktop && focusManager.moveFocus(FocusDirection.Left)
                        Key.DirectionRight -> isDesktop && focusManager.moveFocus(FocusDirection.Right)
                        Key.DirectionUp -> isDesktop && focusManager.moveFocus(FocusDirection.Up)
                        Key.DirectionDown -> isDesktop && focusManager.moveFocus(FocusDirection.Down)
                        else -> false
                    }
                },
        ) {
            if (inWatch) TvWatch(app)   // full-screen player, no rail
            else {
                Box(
                    // focusGroup keeps directional moves inside this subtree (the page, not the rail).
                    Modifier.fillMaxSize().padding(start = RAIL).focusRequester(contentFocus).focusGroup(),
                ) {
                    when (cur) {
                        Screen.Home -> TvHome(app)
                        Screen.Subs -> TvSubs(app)
                        Screen.Library -> TvLibrary(app)
                        is Screen.Search -> SearchScreen(app, cur.query)
                        Screen.Shorts -> ShortsScreen(app)
                        Screen.Settings -> TvPage(tr("Settings")) { SettingsScreen(app) }
                        Screen.Learned -> TvPage(null) { LearnedScreen(app) }
                        Screen.ManageSubs -> TvPage(null) { ManageSubsScreen(app) }
                        Screen.History -> TvPage(tr("History")) { HistoryScreen(app) }
                        is Screen.Channel -> ChannelScreen(app, cur.id, cur.name)
                        is Screen.Playlist -> PlaylistScreen(app, cur.id, cur.title)
                        is Screen.Local -> TvPage(null) { LocalListScreen(app, cur.key) }
                        Screen.Downloads -> TvPage(tr("Downloads")) { DownloadsScreen(app) }
                        is Screen.Topic -> TopicScreen(app, cur.key)
                        is Screen.Watch -> Unit            // unreachable here (handled above)
                        Screen.Music -> TvPage(tr("Music")) { MusicScreen(app) }
                        Screen.NowPlaying -> TvPage(null) { NowPlayingScreen(app) }
                        is Screen.Album -> TvPage(null) { AlbumScreen(app, cur.id, cur.title) }
                        is Screen.Artist -> TvPage(null) { ArtistScreen(app, cur.id, cur.name) }
                        is Screen.SettingsPage -> TvPage(catTitleOf(cur.key)) { SettingsPageScreen(app, cur.key) }
                        Screen.Stats -> TvPage(tr("Watch time")) { StatsScreen(app) }
                    }
                }
                // Placed after the content so the rail draws on top of it. Bumping rootKey
                // restarts the landing even when the picked screen equals the current one, as cur
                // stays unchanged then.
                TvRail(app, screen, railFocus, railOpen.value, onFocusChange = { railOpen.value = it },
                    onSelect = { intoContent.value = true; rootKey.longValue = rootKey.longValue + 1; runCatching { contentFocus.requestFocus() } })
            }
            // Last child of the root Box, so snackbars draw above the rail, the page and the
            // player.
            SnackbarHost(app.snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp))
        }
    }
}

/** Replaces the whole navigation stack with a single root screen. */
private fun AppState.goRoot(s: Screen) { stack.clear(); stack += s }
/**
 * Collapsed width. The page is always padded by this much.
 */
private val RAIL = Dp(84f)   // COLLAPSED width (expands to 248dp while focused)

/** A TV-Settings sub-page: an optional heading (pass `null` where the page brings its own title)
 *  over a left-anchored body that fills the rest. */
@Composable private fun TvPage(title: String?, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {   // LEFT-align (not center)
        if (title != null) Text(title, fontSize = 26.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 28.dp, top = 28.dp, bottom = 8.dp))
        Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp)) { content() }
    }
}

/** The TV rail tabs: Search, Home, [Shorts, only when NOT NoShorts], Subscriptions, Library, then,
 *  unless HomeOff, Music and the fixed topic pages. */
@Composable private fun tvTabs(state: AppState): List<TvTab> {
    val homeOff = state.store.settings.value.homeOff
    return buildList {
        add(TvTab(Screen.Search(), tr("Search"), Sym.search))
        add(TvTab(Screen.Home, tr("Home"), Sym.home))
        if (!state.noShorts) add(TvTab(Screen.Shorts, tr("Shorts"), Sym.bolt))
        add(TvTab(Screen.Subs, tr("Subscriptions"), Sym.subscriptions))
        add(TvTab(Screen.Library, tr("Library"), Sym.videoLibrary))
        // HomeOff hides Music and all topic tabs
        if (!homeOff) {
            add(TvTab(Screen.Music, tr("Music"), Sym.music))
            add(TvTab(Screen.Topic("Live"), tr("Live"), Sym.liveTv))
            add(TvTab(Screen.Topic("Gaming"), tr("Gaming"), Sym.gaming))
            add(TvTab(Screen.Topic("News"), tr("News"), Sym.news))
            add(TvTab(Screen.Topic("Sports"), tr("Sports"), Sym.trophy))
            add(TvTab(Screen.Topic("Learning"), tr("Learning"), Sym.school))
            add(TvTab(Screen.Topic("Fashion & beauty"), tr("Fashion & beauty"), Sym.apparel))
        }
    }
}

/** Focus-EXPANDABLE left rail: COLLAPSED is an icon-only strip at [RAIL]; it EXPANDS (animated) to
 *  248dp with labels while it holds focus, and opening it puts focus on the active tab. */
@Composable
private fun TvRail(state: AppState, screen: Screen?, railFocus: FocusRequester, open: Boolean,
                   onFocusChange: (Boolean) -> Unit, onSelect: () -> Unit) {
    // Width animates over 250 ms between the collapsed and expanded sizes.
    val width by animateDpAsState(if (open) 248.dp else RAIL, tween(Motion.MEDIUM, easing = Motion.standard))
    val tabs = tvTabs(state)
    // Highlight the tab whose Screen matches (any Search query counts as Search)
    var sel = tabs.indexOfFirst { if (it.screen is Screen.Search) screen is Screen.Search else it.screen == screen }
    // -2 marks the pinned Settings row, which is outside the tab list's indices.
    if (sel < 0 && screen == Screen.Settings) sel = -2   // Settings sits below the tabs
    val firstFocus = remember { FocusRequester() }       // also attached to the first tab
    // Rebuilt when the tab count changes (Shorts or HomeOff toggled), so itemFocus[sel] stays in
    // range.
    val itemFocus = remember(tabs.size) { List(tabs.size) { FocusRequester() } }
    val settingsFocus = remember { FocusRequester() }    // ⚙ at the bottom (outside the tabs list)
    // Dark fading gradient only while expanded; at rest the rail shares the app background.
    val railBg = if (open) Brush.horizontalGradient(listOf(Color(0xF2101010), Color(0xE6101010), Color(0x00101010)))
    else Brush.horizontalGradient(listOf(MaterialTheme.colorScheme.background, MaterialTheme.colorScheme.background))
    Box(
        // focusGroup: while any rail item holds focus, directional moves stay in the rail.
        Modifier.width(width).fillMaxHeight().background(railBg)
            .onFocusChanged { onFocusChange(it.hasFocus) }
            .focusRequester(railFocus).focusGroup(),
    ) {
        // Opening is driven by focus entering the group, so this moves focus from wherever the
        // search landed onto the active row. With sel == -1 focus stays put.
        androidx.compose.runtime.LaunchedEffect(open) {   // open via focus entry → put focus ON the active tab
            if (open) runCatching {
                if (sel >= 0) itemFocus[sel].requestFocus()
                else if (sel == -2) settingsFocus.requestFocus()
            }
        }
        Column(Modifier.fillMaxHeight().padding(horizontal = 14.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Brand at the TOP: the platform's logo if it has one, else the house mark (plus the name when expanded).
            Row(Modifier.height(48.dp).padding(start = 6.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                val brandLogo = LocalPlatform.current.brandLogo
                if (brandLogo != null) brandLogo(Modifier.width(if (open) 94.dp else 36.dp))
                else {
                    HouseMark(Modifier.size(30.dp))
                    if (open) Text("DaldeNo", modifier = Modifier.padding(start = 12.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(16.dp))
            // The tabs scroll; Settings stays pinned below them.
            Column(Modifier.weight(1f).verticalScroll(androidx.compose.foundation.rememberScrollState()),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                tabs.forEachIndexed { i, tab ->
                    RailItem(tab.icon, tab.label, i == sel, open, if (i == 0) Modifier.focusRequester(itemFocus[i]).focusRequester(firstFocus) else Modifier.focusRequester(itemFocus[i]),
                        onClick = { state.goRoot(tab.screen); onSelect() })
                }
            }
            // Outside the scrolling column, so it stays reachable however many tabs there are.
            RailItem(Sym.settings, tr("Settings"), sel == -2, open, Modifier.focusRequester(settingsFocus),
                onClick = { state.goRoot(Screen.Settings); onSelect() })
        }
    }
}

/** One rail row: the icon, plus the label while the rail is expanded. A focused row is a white
 *  pill with black ink; while collapsed, a teal dot marks the active tab. */
@Composable
private fun RailItem(symbol: Symbol, label: String, selected: Boolean, expanded: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // Focus wins over selection because a focused row sits on a white pill and needs black ink.
    val contentColor = when {
        focused -> Color.Black
        selected -> MaterialTheme.colorScheme.onSurface
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Focus only changes colors; the row's size and layout stay the same.
    val paint = modifier
        .padding(vertical = 2.dp)
        .height(44.dp).fillMaxWidth()
        .clip(RoundedCornerShape(22.dp))
        .background(if (focused) Color.White else Color.Transparent)
        .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
        .padding(horizontal = 14.dp)
    Row(paint, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // outline ↔ filled glyph by state
        Box(contentAlignment = Alignment.Center) {
            Icon(if (selected || focused) symbol.fill else symbol.outline, contentDescription = label,
                modifier = Modifier.size(24.dp), tint = contentColor)
        }
        if (expanded) Text(label,
            modifier = Modifier.padding(start = 18.dp), color = contentColor,
            fontSize = 16.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        else if (selected) Box(Modifier.padding(start = 2.dp).size(5.dp).clip(CircleShape).background(teal))
    }
}

// ── TV "Who's watching?": big avatar tiles across, "+ Add" last; picking a profile goes through the
//    person switch, adding one through the add dialog. ──
@Composable
fun WhoIsWatching(app: AppState, people: People) {
    val focusReq = remember { FocusRequester() }
    val addOpen = remember { mutableStateOf(false) }
    val askFor = remember { mutableStateOf<String?>(null) }       // the picked person, handed to PersonSwitch
    val names = people.names.ifEmpty { listOf("") }   // an empty store still shows one profile
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(tr("Who's watching?"), fontSize = 34.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(40.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.Top) {
            names.forEach { n ->
                val id = Store.personId(n)
                WhoTile(personLabel(app, n).take(1).uppercase(), personLabel(app, n), locked = people.pins[id] != null,
                    modifier = if (id == people.current) Modifier.focusRequester(focusReq) else Modifier) {
                    askFor.value = id
                }
            }
            WhoTile("+", tr("Add a person"), locked = false, modifier = Modifier) { addOpen.value = true }
        }
    }
    androidx.compose.runtime.LaunchedEffect(Unit) { runCatching { focusReq.requestFocus() } }   // first open lands ON the current profile
    // Closing the dialog ends the prompt only if at least one person now exists; otherwise the
    // picker stays up.
    if (addOpen.value) AddPersonDialog(app) { addOpen.value = false; if (app.store.people.value.names.isNotEmpty()) app.whoAsked = true }
    // The second lambda clears the pick on dismiss. The trailing one runs on a completed switch
    // and sets whoAsked, after which TvApp shows the rail UI.
    PersonSwitch(app, askFor.value, { askFor.value = null }) {
        askFor.value = null
        app.whoAsked = true
    }
}

/** A focusable who's-watching tile: a huge avatar disc + name; the disc turns white on focus. */
@Composable private fun WhoTile(initial: String, label: String, locked: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    Column(
        modifier.width(150.dp).clip(RoundedCornerShape(20.dp)).clickable(interactionSource = interactionSource, indication = null, onClick = onClick).padding(12.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(110.dp).clip(CircleShape)
                .background(if (focused) Color.White else MaterialTheme.colorScheme.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) {
            Text(initial, fontSize = 44.sp, fontWeight = FontWeight.Bold,
                color = if (focused) Color.Black else teal)
        }
        Text(if (locked) "$label 🔒" else label, fontSize = 18.sp, fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 12.dp))
    }
}
