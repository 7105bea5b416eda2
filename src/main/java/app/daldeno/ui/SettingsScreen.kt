/*
 * Builds the settings screens. SettingsScreen shows a search field with either the category cards
 * or the rows that match the search, and SettingsPageScreen shows the rows of one category. Both
 * add their rows through Rows.settingsRows, whose helpers switch, choice and button each add one
 * row with a category key, the text that row() is given and its content. Rows change a setting by
 * passing a copy function to app.store.settings.update. The dialogs a row can open are flags in a
 * Dialogs holder that each screen remembers, and SettingsDialogs, composed after the list, shows
 * each dialog whose flag is set and clears the flag on close. Kids mode replaces both screens with
 * KidsLock.
 */
package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.daldeno.data.Settings
import app.daldeno.data.Store
import app.daldeno.data.Transfer
import app.daldeno.engine.InnerTube
import app.daldeno.engine.Sys
import kotlinx.coroutines.launch

/** A settings category as a card: its icon, title and the line under it. */
@Composable
fun CatCard(icon: Symbol, title: String, sub: String, onClick: () -> Unit) {
    // The outer padding comes before the clip and the click, so the margin is not clickable; the
    // click is clipped to the same 16 dp shape as the background, and the inner 16 dp padding lies
    // inside the clickable area.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clip(RoundedCornerShape(16.dp))
        .background(MaterialTheme.colorScheme.surfaceContainer).tvClickable(RoundedCornerShape(16.dp), onClick)
        .padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon.outline, null, Modifier.size(24.dp))
        // weight(1f) lets the text take the free width, so the chevron stays at the right edge.
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Icon(Sym.chevronRight.outline, null)
    }
}

/** A category card's click: that category's page. */
internal fun catClickAction(app: AppState, cat: Cat): () -> Unit = OpenSettingsPageAction(app, cat)

/** A category's header in the settings search: its icon and title. */
@Composable
fun CatHead(icon: Symbol, title: String) {
    Row(Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon.outline, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
        Text(title, Modifier.padding(start = 10.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
    }
}

/** The title over a group of rows. */
@Composable
fun Group(title: String) {
    Text(title, Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
}

/** One row inside a card; the first and last rows round the card's corners. */
@Composable
fun Piece(tv: Boolean, first: Boolean, last: Boolean, content: @Composable () -> Unit) {
    // Corners are 12 dp on TV and 18 dp elsewhere. Inner corners are 2 dp, so stacked pieces read
    // as one card with 2 dp gaps, and a single row that is both first and last gets all four
    // corners rounded.
    val r = if (tv) 12.dp else 18.dp
    // The corners are in the order top start, top end, bottom end, bottom start.
    val shape = RoundedCornerShape(if (first) r else 2.dp, if (first) r else 2.dp, if (last) r else 2.dp, if (last) r else 2.dp)
    Box(Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = if (last) 4.dp else 2.dp).clip(shape)
        .background(MaterialTheme.colorScheme.surfaceContainer)) { content() }
}

/**
 * Settings: the header, the settings search and the category cards (today's watch time on the
 * wellbeing card), then the plan's expiry and sign-out. While searching, the matching rows of all
 * pages show under their categories. Kids mode shows its lock instead.
 */
@Composable
fun SettingsScreen(app: AppState) {
    val settings by app.store.settings.state.collectAsState()
    // Stats are collected so today's watch time on the wellbeing card stays current.
    val stats by app.store.stats.state.collectAsState()
    // In kids mode the function returns before anything else, so neither the list nor any dialog
    // is composed.
    if (settings.kids) { KidsLock(app); return }
    var q by rememberSaveable { mutableStateOf("") }
    // The dialog flags use plain remember, so an open dialog closes when the activity is
    // recreated.
    val dialogs = remember { Dialogs() }
    LazyColumn(contentPadding = PaddingValues(bottom = 32.dp)) {
        if (!app.platform.tv) item(content = settingsHeader)
        item {
            OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), singleLine = true,
                placeholder = searchPlaceholder, leadingIcon = searchIcon,
                trailingIcon = { if (q.isNotEmpty()) IconButton({ q = "" }, content = clearIcon) })
        }
        if (q.isBlank()) {
            // The cards get today's entry of the watch-time stats.
            tvSettingsItems(CATS, stats.days[Sys.today()], app)
            app.platform.planExpiration?.let { e -> item { Note(tr("Plan") + ": " + e) } }
            item { OutlinedButton({ app.platform.signOut() }, Modifier.padding(horizontal = 12.dp, vertical = 8.dp), content = signOutLabel) }
        } else {
            // Search mode builds Rows with a null category and the trimmed query; settingsRows has
            // to run before rows.count is read for the empty message.
            val rows = Rows(this, null, q.trim(), app.platform.tv, 2, null)
            rows.settingsRows(app, settings, dialogs)
            if (rows.count == 0) item { Empty(tr("No settings match")) }
        }
    }
    SettingsDialogs(app, dialogs)
}

/** One settings page: the rows of category [key]. */
@Composable
fun SettingsPageScreen(app: AppState, key: String) {
    val settings by app.store.settings.state.collectAsState()
    if (settings.kids) { KidsLock(app); return }
    val dialogs = remember { Dialogs() }
    LazyColumn(contentPadding = PaddingValues(bottom = 32.dp)) {
        if (!app.platform.tv) item { SectionTitle(catTitle(key)) }
        // A page builds Rows with the category key and an empty query.
        Rows(this, key, "", app.platform.tv, 1, null).settingsRows(app, settings, dialogs)
    }
    SettingsDialogs(app, dialogs)
}

/** The dialogs a settings row opens. */
private class Dialogs {
    val region = mutableStateOf(false)
    val export = mutableStateOf(false)
    val clearHistory = mutableStateOf(false)
    val server = mutableStateOf(false)
    val kids = mutableStateOf(false)
    val addPerson = mutableStateOf(false)
    val setPin = mutableStateOf(false)
    val removePerson = mutableStateOf<String?>(null)
}

/**
 * Tapping the row toggles from the on value it was built with, while the Switch passes its new
 * value directly. The text row() is given holds both the English and the translated title and
 * line.
 */
private fun Rows.switch(c: String, app: AppState, title: String, on: Boolean, sub: String = "", set: (Settings, Boolean) -> Settings) =
    row(c, "$title $sub ${tr(title)} ${tr(sub)}") {
        Row(Modifier.fillMaxWidth().tvClickable { app.store.settings.update { set(it, !on) } }.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(tr(title), style = MaterialTheme.typography.bodyLarge)
                if (sub.isNotEmpty()) Text(tr(sub), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Switch(on, { v -> app.store.settings.update { set(it, v) } })
        }
    }

/**
 * The current label is the option whose value equals value, or value.toString() when none does.
 * Floats are compared exactly, so a stored 1.15f matches only that same constant.
 */
private fun <T> Rows.choice(c: String, app: AppState, title: String, value: T, options: List<Pair<T, String>>, set: (Settings, T) -> Settings) =
    row(c, "$title ${tr(title)} " + options.joinToString(" ") { it.second }) {
        var open by remember { mutableStateOf(false) }
        Box {
            action(tr(title), options.firstOrNull { it.first == value }?.second?.let { tr(it) } ?: value.toString()) { open = true }
            DropdownMenu(open, { open = false }) {
                for ((v, label) in options) DropdownMenuItem({ Text(tr(label)) }, { open = false; app.store.settings.update { set(it, v) } },
                    leadingIcon = { RadioButton(v == value, null) })
            }
        }
    }

/**
 * The title is passed to action already translated; sub is passed as given.
 */
private fun Rows.button(c: String, title: String, sub: String = "", onClick: () -> Unit) =
    row(c, "$title $sub ${tr(title)}") { action(tr(title), sub, onClick) }

/**
 * The shared clickable line behind the button and choice rows: a title and, when sub is not empty,
 * a second line.
 */
@Composable
private fun action(title: String, sub: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().tvClickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        if (sub.isNotEmpty()) Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Example: minutes(0, 30) gives [(0, "Off"), (30, minutesText(30))].
 */
private fun minutes(vararg m: Int) = m.map { it to if (it == 0) "Off" else minutesText(it) }
/**
 * 0 stands for Best; the other values are heights in pixels, from high to low.
 */
private val HEIGHTS = listOf(0 to "Best", 2160 to "2160p", 1440 to "1440p", 1080 to "1080p", 720 to "720p", 480 to "480p", 360 to "360p", 240 to "240p", 144 to "144p")
/**
 * The first of each pair is the key stored in sponsorCats, and the second is the row's title.
 */
private val SPONSOR_CATS = listOf("sponsor" to "Sponsor", "selfpromo" to "Self promotion", "interaction" to "Reminders to subscribe",
    "intro" to "Intro", "outro" to "Endcards and credits", "preview" to "Preview and recap", "music_offtopic" to "Non-music part", "filler" to "Filler")

/** Every settings row, each in its category. */
private fun Rows.settingsRows(app: AppState, s: Settings, d: Dialogs) {
    // Display & theme
    choice("display", app, "Theme", s.dark, listOf(0 to "Follow the phone", 1 to "Always dark", 2 to "Always light")) { x, v -> x.copy(dark = v) }
    // Each row's category key decides the page it shows on, and the order of the calls is the
    // order of the rows.
    choice("display", app, "Menu look", s.look, listOf(0 to "Look 1", 1 to "Look 2", 2 to "Look 3", 3 to "Look 4")) { x, v -> x.copy(look = v) }
    choice("display", app, "Text size", s.textScale, listOf(0.85f to "Small", 1f to "Default", 1.15f to "Large", 1.3f to "Larger")) { x, v -> x.copy(textScale = v) }
    choice("display", app, "TV layout", s.tvMode, listOf(0 to "Automatic", 1 to "Always", 2 to "Never")) { x, v -> x.copy(tvMode = v) }
    switch("display", app, "Hide the logo", s.hideLogo) { x, v -> x.copy(hideLogo = v) }
    switch("display", app, "Hide the cast button", s.hideCastButton) { x, v -> x.copy(hideCastButton = v) }
    switch("display", app, "Hide the system bars", s.hideBars) { x, v -> x.copy(hideBars = v) }
    switch("display", app, "Hide the tab bar while scrolling", s.autoHideNav) { x, v -> x.copy(autoHideNav = v) }
    switch("display", app, "Search bar at the bottom", s.searchAtBottom) { x, v -> x.copy(searchAtBottom = v) }
    switch("display", app, "Search results as a grid", s.searchGrid) { x, v -> x.copy(searchGrid = v) }
    switch("display", app, "Dim watched videos", s.dimWatched) { x, v -> x.copy(dimWatched = v) }
    // Language & region
    choice("language", app, "Language", s.lang, listOf("" to "This device") + LANGS) { x, v -> x.copy(lang = v) }
    // The line shows the set region, or the device's region in brackets when none is set; a tap
    // opens RegionDialog.
    button("language", "Region", s.region.ifEmpty { tr("This device") + " (" + app.platform.deviceRegion() + ")" }) { d.region.value = true }
    // Player & playback
    choice("player", app, "Speed", s.speed, listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f).map { it to "${it}x" }) { x, v -> x.copy(speed = v) }
    switch("player", app, "Remember the speed per channel", s.speedPerChannel) { x, v -> x.copy(speedPerChannel = v) }
    switch("player", app, "Autoplay", s.autoplay, "Play the next video when one ends") { x, v -> x.copy(autoplay = v) }
    choice("player", app, "Wait before the next video", s.upNextSec, listOf(0 to "At once", 3 to "3 s", 5 to "5 s", 10 to "10 s")) { x, v -> x.copy(upNextSec = v) }
    switch("player", app, "Background play", s.backgroundPlay) { x, v -> x.copy(backgroundPlay = v) }
    switch("player", app, "Double tap to seek", s.doubleTapSeek) { x, v -> x.copy(doubleTapSeek = v) }
    switch("player", app, "Swipe for brightness and volume", s.swipeGestures) { x, v -> x.copy(swipeGestures = v) }
    switch("player", app, "Tap to pause", s.tapToPause) { x, v -> x.copy(tapToPause = v) }
    switch("player", app, "Haptics", s.haptics) { x, v -> x.copy(haptics = v) }
    switch("player", app, "Rotate for full screen", s.rotateFull) { x, v -> x.copy(rotateFull = v) }
    choice("player", app, "The >> tab", s.sideTab, listOf("next" to "Next video", "show" to "Queue and related")) { x, v -> x.copy(sideTab = v) }
    switch("player", app, "Ambient mode", s.ambient) { x, v -> x.copy(ambient = v) }
    switch("player", app, "Most replayed", s.heatmap) { x, v -> x.copy(heatmap = v) }
    switch("player", app, "Volume boost", s.audioBoost) { x, v -> x.copy(audioBoost = v) }
    switch("player", app, "Captions", s.captions) { x, v -> x.copy(captions = v) }
    choice("player", app, "Caption size", s.captionSize, listOf(75, 100, 125, 150, 200).map { it to "$it%" }) { x, v -> x.copy(captionSize = v) }
    choice("player", app, "Caption background", s.captionBg, listOf(0, 25, 50, 75, 100).map { it to "$it%" }) { x, v -> x.copy(captionBg = v) }
    switch("player", app, "Longer buffer", s.longBuffer) { x, v -> x.copy(longBuffer = v) }
    // Each keystroke writes the buffer size straight to the store: only digits are kept, at most 4
    // (so at most 9999), and anything that doesn't parse stores 0, which shows as an empty field.
    // Example: typing "12a3" stores 123.
    row("player", "buffer MB ${tr("Buffer")}") {
        OutlinedTextField(if (s.bufferMb > 0) s.bufferMb.toString() else "", { t ->
            app.store.settings.update { it.copy(bufferMb = t.filter(Char::isDigit).take(4).toIntOrNull() ?: 0) }
        }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), singleLine = true,
            label = { Text(tr("Buffer")) }, suffix = megabytesSuffix)
    }
    // Video
    choice("video", app, "Quality on Wi-Fi", s.maxHeight, HEIGHTS) { x, v -> x.copy(maxHeight = v) }
    choice("video", app, "Quality on mobile data", s.maxHeightMobileData, HEIGHTS) { x, v -> x.copy(maxHeightMobileData = v) }
    choice("video", app, "Video codec", s.codec, listOf("" to "Automatic", "h264" to "H.264", "vp9" to "VP9", "av1" to "AV1")) { x, v -> x.copy(codec = v) }
    row("video", "codec H.264 VP9 AV1", codecNote)
    choice("video", app, "Download quality", s.offlineHeight, HEIGHTS) { x, v -> x.copy(offlineHeight = v) }
    // Music
    switch("music", app, "Hide the Music tab", s.hideMusicTab) { x, v -> x.copy(hideMusicTab = v) }
    switch("music", app, "Sound only for music", s.musicAudioOnly) { x, v -> x.copy(musicAudioOnly = v) }
    row("music", "lyrics LRCLIB", lyricsNote)
    // Feeds & focus
    switch("feeds", app, "Home feed off", s.homeOff, "Open on your subscriptions") { x, v -> x.copy(homeOff = v) }
    switch("feeds", app, "Calm mode", s.calm, "No counts, no Shorts shelf") { x, v -> x.copy(calm = v) }
    switch("feeds", app, "Hide Shorts", s.hideShorts) { x, v -> x.copy(hideShorts = v) }
    switch("feeds", app, "Hide thumbnails", s.hideThumbs) { x, v -> x.copy(hideThumbs = v) }
    switch("feeds", app, "Hide comments", s.hideComments) { x, v -> x.copy(hideComments = v) }
    switch("feeds", app, "Hide related videos", s.hideRelated) { x, v -> x.copy(hideRelated = v) }
    choice("feeds", app, "Under the video", s.underVideo, listOf(0 to "Nothing", 1 to "Comments", 2 to "Chat", 3 to "Comments and chat")) { x, v -> x.copy(underVideo = v) }
    switch("feeds", app, "Subscription feed off", s.subsFeedOff) { x, v -> x.copy(subsFeedOff = v) }
    switch("feeds", app, "Don't learn from what I watch", s.learnOff) { x, v -> x.copy(learnOff = v) }
    switch("feeds", app, "Smart features", s.smart) { x, v -> x.copy(smart = v) }
    button("feeds", "What this profile has learned") { app.go(Screen.Learned) }
    // Integrations
    switch("integrations", app, "SponsorBlock", s.sponsor, "Skip sponsored parts") { x, v -> x.copy(sponsor = v) }
    // One switch per category: turning it on adds its key to the set, and turning it off removes
    // the key.
    for ((cat, label) in SPONSOR_CATS) switch("integrations", app, label, cat in s.sponsorCats) { x, v ->
        x.copy(sponsorCats = if (v) x.sponsorCats + cat else x.sponsorCats - cat)
    }
    switch("integrations", app, "DeArrow titles", s.dearrow) { x, v -> x.copy(dearrow = v) }
    switch("integrations", app, "DeArrow thumbnails", s.dearrowThumbs) { x, v -> x.copy(dearrowThumbs = v) }
    switch("integrations", app, "Show dislikes", s.showDislikes) { x, v -> x.copy(showDislikes = v) }
    switch("integrations", app, "Nearby devices", s.nearby) { x, v -> x.copy(nearby = v) }
    // Wellbeing
    button("wellbeing", "Watch time") { app.go(Screen.Stats) }
    choice("wellbeing", app, "Daily limit", s.dailyMinutes, minutes(0, 30, 60, 90, 120, 180)) { x, v -> x.copy(dailyMinutes = v) }
    choice("wellbeing", app, "Break reminders", s.breakMinutes, minutes(0, 20, 30, 45, 60, 90)) { x, v -> x.copy(breakMinutes = v) }
    row("wellbeing", "watch time", watchTimeNote)
    button("wellbeing", "Kids mode", tr("Only channels you pick, with a daily limit and a PIN")) { d.kids.value = true }
    // Your data
    switch("data", app, "Pause watch history", s.historyOff) { x, v -> x.copy(historyOff = v) }
    button("data", "Clear watch history") { d.clearHistory.value = true }
    button("data", "Import", tr("Subscriptions, history and playlists from a file")) { importFile(app) }
    button("data", "Export") { d.export.value = true }
    // With no server the row opens ServerDialog; with one, a tap disconnects at once without
    // asking.
    if (s.server.isEmpty()) button("data", "DaldeNo server", tr("Share your library with your own server")) { d.server.value = true }
    else button("data", "DaldeNo server", s.server + " · " + tr("Disconnect")) { app.sync.disconnect() }
    // A titled group inside the data page, above the people rows.
    group("data", tr("People"))
    people(app, d)
    // About
    button("about", "DaldeNo 1.8.0", tr("What's new")) { app.showWhatsNew() }
    switch("about", app, "Check for updates", s.checkUpdates) { x, v -> x.copy(checkUpdates = v) }
    button("about", "Check now") { app.checkForUpdates(now = true, quiet = false) }
    // The busy flag and engine version live in the row's own composition; the version is 0 when
    // the platform reports none, and then the line under the title is empty.
    row("about", "engine ${tr("Update the YouTube engine")}") {
        val busy = remember { mutableStateOf(false) }
        val engine = remember { mutableStateOf(app.platform.engineVersion() ?: 0) }
        val scope = rememberCoroutineScope()
        action(tr("Update the YouTube engine"), if (busy.value) tr("Checking…") else if (engine.value > 0)
            tr("Version {n}. Fixes for when YouTube changes something, without reinstalling the app").replace("{n}", engine.value.toString()) else "") {
            // The busy check stops a second update from starting while one runs; runEngineUpdate
            // receives both states.
            if (!busy.value) { busy.value = true; scope.launch { runEngineUpdate(app, busy, engine) } }
        }
    }
    // The shortcuts row is added only on devices without touch.
    if (!app.platform.touch) row("about", "keyboard shortcuts keys", keyboardShortcuts)
    // The plan row is shown only when an expiry exists, and its click does nothing.
    app.platform.planExpiration?.let { e -> row("about", "plan") { action(tr("Plan"), e) {} } }
    // This row's text holds a second, non-English wording of the sign-out label alongside the
    // English one.
    row("about", "sign out Sair da conta") { TextButton({ app.platform.signOut() }, Modifier.padding(8.dp), content = signOutLabel) }
}

/** The people who use this device: switch to one, set a PIN, remove, add, ask on opening. */
private fun Rows.people(app: AppState, d: Dialogs) {
    // People are read as their current value while the rows are built.
    val p = app.store.people.value
    // An empty names list still gives one row, for the empty entry, and a row whose id is empty
    // gets no remove button.
    for (entry in p.names.ifEmpty { listOf("") }) {
        val id = Store.personId(entry)
        row("data", "people person ${personLabel(app, entry)}") {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(personLabel(app, entry), Modifier.weight(1f))
                // The current person's row offers a PIN, and every other row offers to switch to
                // that person.
                if (id == p.current) TextButton({ d.setPin.value = true }) { Text(tr("PIN")) }
                else TextButton({ app.switchPerson(id) }, content = useProfileLabel)
                if (id.isNotEmpty()) IconButton({ d.removePerson.value = id }, content = removeIcon)
            }
        }
    }
    button("data", "Add a person") { d.addPerson.value = true }
    row("data", "people ask who's watching ${tr("Ask who's watching")}") {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Ask who's watching"), Modifier.weight(1f))
            Switch(p.askOnOpen, { v -> app.store.people.update { it.copy(askOnOpen = v) } })
        }
    }
}

/**
 * Each dialog's close clears its own flag; the two confirmations clear their flag before they act.
 */
@Composable
private fun SettingsDialogs(app: AppState, d: Dialogs) {
    if (d.region.value) RegionDialog(app) { d.region.value = false }
    if (d.export.value) ExportDialog(app) { d.export.value = false }
    if (d.server.value) ServerDialog(app) { d.server.value = false }
    if (d.kids.value) KidsSetupDialog(app) { d.kids.value = false }
    if (d.addPerson.value) AddPersonDialog(app) { d.addPerson.value = false }
    if (d.setPin.value) SetPinDialog(app) { d.setPin.value = false }
    if (d.clearHistory.value) AlertDialog(
        onDismissRequest = { d.clearHistory.value = false },
        confirmButton = { TextButton({ d.clearHistory.value = false; app.store.clearHistory() }, content = clearHistoryConfirmLabel) },
        dismissButton = { TextButton({ d.clearHistory.value = false }, content = clearHistoryCancelLabel) },
        title = clearHistoryTitle, text = clearHistoryText,
    )
    // A pending id opens the confirmation for that person.
    d.removePerson.value?.let { id ->
        AlertDialog(
            onDismissRequest = { d.removePerson.value = null },
            confirmButton = { TextButton({ d.removePerson.value = null; app.store.removePerson(id) }, content = removeConfirmLabel) },
            dismissButton = { TextButton({ d.removePerson.value = null }, content = removeCancelLabel) },
            text = removeText,
        )
    }
}

/** The region videos are picked for; the device's when none is set. */
@Composable
private fun RegionDialog(app: AppState, close: () -> Unit) {
    // The choice starts at the stored region, where "" stands for the device's.
    var pick by remember { mutableStateOf(app.settings.region) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton({ app.store.settings.update { it.copy(region = pick) }; clearHome(); app.rec.clearCache(); close() },
            content = regionSaveLabel) },
        dismissButton = { TextButton(close, content = regionCancelLabel) },
        title = regionTitle,
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // "" is listed first as the device option, and every other code is shown with its
                // country name in InnerTube.hl's language.
                for (r in listOf("", "US", "GB", "CA", "AU", "IN", "DE", "FR", "ES", "IT", "NL", "TR", "BR", "MX", "JP", "KR", "ID"))
                    Row(Modifier.fillMaxWidth().tvClickable { pick = r }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(pick == r, { pick = r })
                        Text(if (r.isEmpty()) tr("This device") else "${Sys.countryName(r, InnerTube.hl)}  ·  $r")
                    }
            }
        },
    )
}

/** The library saved as a file in one of the formats other apps read. */
@Composable
private fun ExportDialog(app: AppState, close: () -> Unit) {
    // There is no confirm button: each format button saves its file and closes the dialog.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {},
        dismissButton = { TextButton(close, content = exportCancelLabel) },
        title = exportTitle,
        text = {
            Column {
                for ((format, label) in listOf("daldeno" to "DaldeNo backup", "opml" to "OPML", "csv" to "CSV", "invidious" to "Invidious"))
                    TextButton({
                        // The file name and bytes come from the library's current value.
                        val (name, bytes) = Transfer.exportFile(app.store.lib.value, format)
                        // OPML is saved as XML and CSV as CSV; every other format, the DaldeNo
                        // backup and Invidious, is saved as JSON.
                        val mime = when (format) { "opml" -> "text/xml"; "csv" -> "text/csv"; else -> "application/json" }
                        // The toast appears only when the platform reports the save succeeded.
                        app.platform.saveFile(name, mime, bytes) { if (it) app.toast(tr("Saved")) }
                        close()
                    }) { Text(tr(label)) }
            }
        },
    )
}

/** Signing in to your own DaldeNo server with a password or in the browser. */
@Composable
private fun ServerDialog(app: AppState, close: () -> Unit) {
    // The address and user name start from the stored settings, and the password always starts
    // empty.
    val address = remember { mutableStateOf(app.settings.server) }
    val user = remember { mutableStateOf(app.settings.serverUser) }
    val pass = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val browser = remember { mutableStateOf<Pair<String, String>?>(null) }
    val scope = rememberCoroutineScope()
    // On entry the effect calls plainKeys(true), and it returns PasswordFieldDisposable(app) as
    // its disposal.
    DisposableEffect(Unit) { app.platform.plainKeys(true); PasswordFieldDisposable(app) }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton({ busy.value = true; error.value = null; scope.launch { connectServer(app, close, address, user, pass, busy, error) } },
                enabled = !busy.value && address.value.isNotBlank()) { Text(tr("Sign in")) }
        },
        dismissButton = { TextButton(close, content = signInCancelLabel) },
        title = serverLabel,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                field(address, serverLabel, serverPlaceholder)
                field(user, userNameLabel)
                OutlinedTextField(pass.value, { pass.value = it }, singleLine = true, label = passwordLabel,
                    visualTransformation = PasswordVisualTransformation())
                TextButton({ busy.value = true; error.value = null; scope.launch { connectServerInBrowser(app, close, address, browser, busy, error) } },
                    enabled = !busy.value && address.value.isNotBlank(), content = browserSignInLabel)
                // The browser state holds a pair, and its second part is the code shown to the
                // user.
                browser.value?.let { (_, code) -> Text(tr("Code") + ": " + code) }
                error.value?.let { Text(problemText(it), color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/** The message for a problem key that ServerSync returns. */
private fun problemText(key: String) = tr(when (key) {
    "address" -> "That doesn't look like a web address"
    "login" -> "The user name or password is wrong"
    "notDaldeNo" -> "No DaldeNo server answered there"
    "public" -> "This is a public instance: it keeps libraries in each browser, so there is nothing to sync"
    "noBrowserSignIn" -> "This server has no accounts, or is older than 1.6.5: use the user name and password"
    "expired" -> "Nobody pressed Allow in time. Try again"
    else -> "Couldn't reach the server"
})

/**
 * A single-line text field bound to v, with an optional placeholder.
 */
@Composable
private fun field(v: MutableState<String>, label: @Composable () -> Unit, placeholder: (@Composable () -> Unit)? = null) =
    OutlinedTextField(v.value, { v.value = it }, singleLine = true, label = label, placeholder = placeholder)
