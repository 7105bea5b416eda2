package app.daldeno.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import app.daldeno.data.CardMeta
import app.daldeno.data.ServerSync
import app.daldeno.data.Store
import app.daldeno.engine.InnerTube
import app.daldeno.engine.MusicCard
import app.daldeno.engine.Remote
import app.daldeno.engine.Sys
import app.daldeno.engine.Video
import app.daldeno.engine.YouTube
import app.daldeno.engine.urlDecode
import app.daldeno.rec.Feed
import app.daldeno.rec.Learn
import app.daldeno.rec.Profiles
import app.daldeno.rec.Recommender
import java.util.ArrayList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** The fixed tabs followed by one per top topic. */
val TABS = listOf(Screen.Home, Screen.Shorts, Screen.Subs, Screen.Library, Screen.Music) +
    TOP_TOPICS.map { Screen.Topic(it) }

class AppState(val platform: Platform, val store: Store) {
    /**
     * SupervisorJob keeps one failing child from cancelling the rest.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val reload = mutableIntStateOf(0)
    @Volatile private var filling = false

    /** Calm mode or hidden Shorts: a short is then played like any other video. */
    val noShorts get() = store.settings.value.calm || store.settings.value.hideShorts

    /**
     * Read on every use, so a change to homeOff immediately changes what back() and canBack treat
     * as home.
     */
    private val homeRoot: Screen get() = if (store.settings.value.homeOff) Screen.Subs else Screen.Home
    val stack = mutableStateListOf<Screen>(homeRoot)
    // Top-level tab re-tapped while it is the only screen: a tick each time, so the
    // same tab can be re-tapped as many times as you like.
    var reselect by mutableIntStateOf(0)
        private set
    val translations = CommentTranslations()

    init {
        InnerTube.identityFile = platform.dataDir.resolve("identity.json")
        // Both paths are set before restoreClients runs.
        Remote.clientsFile = platform.dataDir.resolve("clients.json")
        Remote.restoreClients()
    }

    var fsComments by mutableStateOf(false)
    var discover by mutableStateOf(false)
    val sync by lazy { ServerSync(store, scope) }

    // Set when checkForUpdates finds a newer release; drives the update dialog.
    var update by mutableStateOf<Remote.Release?>(null)
    var reminder by mutableStateOf<String?>(null)
    // Release notes for the "what's new" dialog.
    // Empty list = "checking"; null = closed/nothing to show.
    var whatsNew by mutableStateOf<List<Remote.Notes>?>(null)

    val feed = Feed(store)
    val rec = Recommender(store, feed)
    val near by lazy { NearbyHub(this) }
    val player by lazy { SwitchPlayer(platform.player, scope) }
    val casting by lazy { Casting(this) }
    val playback = Playback(this)
    val offline by lazy { Offline(this) }
    val snackbar = SnackbarHostState()

    // Mirrored to the platform through setFull.
    var fullscreen by mutableStateOf(false)
    var pip by mutableStateOf(false)
    // Asked by back(), newest first, before it pops the stack; one returning true consumes the press.
    val backHooks: MutableList<() -> Boolean> = ArrayList()
    // Asked by back() after the hooks.
    var tvBack: (() -> Boolean)? = null
    var shortsKeys: ((Key) -> Boolean)? = null
    // Which way the last navigation moved: 0 replaces, 1 pushes on top, -1 goes back a level.
    var lastMove = 0

    /** The current page, whichever container you reached it through. */
    val current: Screen get() = stack.last()

    // Fills in names and avatars of subscriptions stored without them (or named by their bare
    // channel id): up to 500 at a time, four channel pages in parallel. A failing channel is skipped.
    fun fillSubInfo() {
        // A second call while a fill is running returns at once. The flag is cleared in the
        // finally block, so a failed or cancelled fill doesn't block later ones.
        if (filling) return
        val todo = store.lib.value.subs
            .filter { (id, s) -> s.thumb.isEmpty() || s.name.isEmpty() || s.name == id }
            .keys.take(500)
        if (todo.isEmpty()) return
        filling = true
        scope.launch {
            try {
                val gate = Semaphore(4)
                // coroutineScope waits for every child, so the flag stays set until all channels
                // finish. The semaphore keeps at most four fetches in flight, even with 500 ids
                // queued.
                coroutineScope { for (id in todo) launch { gate.withPermit {
                    // Any exception from one channel leaves that subscription as it was, and the
                    // others carry on.
                    try { YouTube.channel(id).let { store.updateSub(id, it.name, it.avatar) } } catch (_: Exception) {}
                } } }
            } finally { filling = false }
        }
    }

    /**
     * The update check. Unless [now], it runs only with update checks on and, outside
     * [entering], at most once every ten minutes. [quiet] keeps "up to date" and
     * failure messages out of sight.
     */
    fun checkForUpdates(now: Boolean = false, quiet: Boolean = true, entering: Boolean = false) {
        val s = store.settings.value
        // The throttle is 10 × 60,000 = 600,000 ms. With checkedAt at 1,000,000 and now at
        // 1,500,000, the gap is 500,000, so the check is skipped.
        if (!now && (!s.checkUpdates ||
                (!entering && Sys.nowMs() - s.checkedAt < 10 * 60_000L))) return
        scope.launch {
            // Stamped before the network call, so a failed check still counts toward the throttle.
            store.settings.update { it.copy(checkedAt = Sys.nowMs()) }
            if (platform.name == "android") {
                // On Android the client refresh runs alongside the update lookup. On other systems
                // it is awaited first.
                launch { Remote.refreshClients() }
                try {
                    val r = platform.androidUpdate()
                    // A version the user chose to skip is offered again only on a manual check.
                    if (r != null && (now || r.version != store.settings.value.skipVersion)) update = r
                    else if (!quiet) toast("O SonicTv está atualizado.")
                } catch (e: CancellationException) { throw e } catch (_: Exception) {
                    if (!quiet) toast("Não foi possível consultar as atualizações.")
                }
            } else {
                Remote.refreshClients()
                // Newest app-v* release, matched to this system's installer where there is one.
                val os = Sys.osName()
                val mac = if (Sys.osArch() == "aarch64") "-mac-arm64.dmg" else "-mac-x64.dmg"
                val ext = when {
                    os.startsWith("Windows") -> ".msi"
                    os.startsWith("Mac") -> mac
                    else -> null
                }
                // With no known installer suffix the filter is null, and any newer release
                // matches. Windows looks for ".msi", and an aarch64 Mac looks for
                // "-mac-arm64.dmg".
                val osPick: ((String) -> Boolean)? = ext?.let { e -> { name: String -> name.endsWith(e) } }
                val r = Remote.newerReleaseWhere("app-v", "1.8.0", osPick)
                if (r != null && (now || r.version != store.settings.value.skipVersion)) update = r
                else if (!quiet) toast(tr("DaldeNo is up to date"))
            }
        }
    }

    /** "What's new": the latest (up to six) release notes no newer than this build. */
    fun showWhatsNew() {
        // The empty list shows the dialog in its checking state before the network answers.
        whatsNew = emptyList()
        scope.launch {
            val all = Remote.releaseNotes()
            if (all == null) {
                whatsNew = null
                toast(tr("Couldn't reach GitHub"))
                return@launch
            }
            val notes = all.filter { !Remote.newer(it.version, "1.8.0") }.take(6)
            // With nothing to show, the dialog closes instead of staying empty.
            whatsNew = if (notes.isEmpty()) null else notes
        }
    }

    /**
     * Shows, once per version, the notes of the releases since the last one seen.
     * Fresh installs, people with update checks off, and builds not newer than the
     * seen one only get this version marked seen.
     */
    fun whatsNewAfterUpdate() {
        val s = store.settings.value
        if (s.seenVersion == "1.8.0") return
        // A fresh install with no subscriptions, update checks turned off, or a build not newer
        // than the seen one.
        if ((!s.welcomed && store.lib.value.subs.isEmpty()) || !s.checkUpdates ||
            (s.seenVersion.isNotEmpty() && !Remote.newer("1.8.0", s.seenVersion))) {
            store.settings.update { it.copy(seenVersion = "1.8.0") }
            return
        }
        scope.launch {
            // Marked seen only once the notes could be fetched.
            val all = Remote.releaseNotes() ?: return@launch
            store.settings.update { it.copy(seenVersion = "1.8.0") }
            // Taken from the snapshot read before the update above, so this is the previously seen
            // version, not the one just stored.
            val mark = s.seenVersion
            val notes = all
                // No version seen yet: only this release's own notes.
                .filter { !Remote.newer(it.version, "1.8.0") &&
                    if (mark.isEmpty()) it.version == "1.8.0" else Remote.newer(it.version, mark) }
                .take(5)
            if (notes.isNotEmpty()) whatsNew = notes
        }
    }

    /**
     * True when there is a screen to pop, or when sitting on a tab root other than home.
     */
    val canBack get() = stack.size > 1 || stack.lastOrNull() != homeRoot
    val ahead = mutableStateListOf<Screen>()

    // Walks back into the screens that back() popped into `ahead`.
    fun forward(): Boolean {
        if (fullscreen || ahead.isEmpty()) return false
        val c = ahead.removeAt(ahead.lastIndex)
        lastMove = 1
        // The popped watch page may belong to a video that is no longer loaded, so it is reopened.
        if (c is Screen.Watch && playback.video?.id != c.id) playback.open(Video(c.id, ""))
        if (c is Screen.Watch) stack.removeAll { it is Screen.Watch }
        stack += c
        return true
    }

    fun go(s: Screen) {
        // Any navigation wipes [ahead]. A tab that is already the only screen is a re-tap:
        // it bumps [reselect] instead of navigating.
        ahead.clear()
        if (s in TABS) {
            if (stack.size == 1 && stack[0] == s) { reselect += 1; return }
            lastMove = 0
            // A tab replaces the whole stack rather than stacking on it.
            stack.clear()
            stack += s
            return
        }
        lastMove = 1
        // One watch page at a time: a new one replaces the old instead of stacking on it.
        if (s is Screen.Watch) stack.removeAll { it is Screen.Watch }
        stack += s
    }

    fun back(hooks: Boolean = true): Boolean {
        // Overlays close first, then full screen.
        if (hooks) {
            // A copy is iterated, so a hook can add or remove hooks while it runs.
            for (hook in backHooks.toList().asReversed()) if (hook()) return true
            if (tvBack?.invoke() == true) return true
        }
        if (fullscreen) { setFull(false); return true }
        // Popped screens go to [ahead] so forward() can bring them back.
        if (stack.size > 1) { lastMove = -1; ahead += stack.removeAt(stack.lastIndex); return true }
        // At another tab root, back means home.
        if (stack.last() != homeRoot) { lastMove = 0; stack[0] = homeRoot; return true }
        return false
    }

    fun setFull(on: Boolean) { fullscreen = on; platform.setFullscreen(on) }
    var full: Boolean
        get() = fullscreen
        @JvmName("putFull") set(on) = setFull(on)

    /** The current settings. */
    val settings get() = store.settings.value
    /** Whether something plays after the open video. */
    val next get() = playback.next != null
    // The player's time shows what is left instead of what has played.
    var showRemaining by mutableStateOf(false)
    var showTimeRemaining: Boolean
        get() = showRemaining
        set(on) { showRemaining = on }

    fun open(v: Video) = watch(v)
    fun openVideo(v: Video) = watch(v)
    fun openChannel(id: String, name: String = "") = go(Screen.Channel(id, name))
    /** Plays [list] from [i], the rest of it as the queue. */
    fun play(list: List<Video>, i: Int) = watch(list[i], list.drop(i + 1))
    /** Plays a downloaded video; its saved copy is what plays. */
    fun openOffline(id: String) = watch(offline.saved.value.items[id]?.asVideo() ?: Video(id, ""))
    /** Opens a music search card: an artist's or an album's page. */
    fun openCard(card: MusicCard) {
        store.rememberCard(CardMeta(card.id, card.title, card.subtitle, card.art, card.kind))
        go(if (card.kind == "artist") Screen.Artist(card.id, card.title) else Screen.Album(card.id, card.title))
    }
    /** Switches the taste profile; the home feed is built again for it. */
    fun selectProfile(name: String) {
        Profiles.switch(store, name)
        clearHome(); rec.clearCache()
    }

    // The learned taste, as the Learned screen edits it: channel names and topic scores.
    var names: Map<String, String>
        get() = store.taste.value.names
        set(v) = store.taste.update { it.copy(names = v) }
    var scores: Map<String, Double>
        get() = store.taste.value.kw
        set(v) = store.taste.update { it.copy(kw = v) }
    fun save() = store.taste.flushNow()
    /** Recommends a channel less. */
    fun decreaseScore(channelId: String) = Learn.nudgeChannel(store, channelId, names[channelId] ?: "", -1.0)

    var whoAsked by mutableStateOf(false)

    fun switchPerson(id: String) {
        if (id == store.people.value.current) return
        // The open video belongs to the person leaving.
        playback.close()
        store.switchPerson(id)
        sync.personChanged()
        // The new person starts on their own home root with no history.
        stack.clear(); stack += homeRoot
        sync.refreshSoon()
    }

    // The short the Shorts screen starts from.
    var shortFirst: Video? = null

    fun watch(v: Video, queue: List<Video> = emptyList()) {
        // With Shorts allowed, a short opens the Shorts screen starting from it.
        if (v.short && !noShorts) {
            playback.close()
            shortFirst = v
            ahead.clear()
            lastMove = 1
            // A Shorts screen that is already open is reused rather than pushed twice.
            if (current != Screen.Shorts) stack += Screen.Shorts
            return
        }
        playback.open(v, queue)
        go(Screen.Watch(v.id))
    }

    fun download(v: Video) {
        if (!platform.externalDownload("https://www.youtube.com/watch?v=${v.id}"))
            toast(tr("Install YTDLnis or Seal to download videos"))
    }

    // Opens YouTube links inside the app (hashtag, playlist, channel, video); anything
    // else goes to the system.
    fun openLink(url: String) {
        // Without the scheme the host check below would not match.
        val u = if (url.startsWith("www.")) "https://$url" else url
        if (!Regex("""^https?://([\w-]+\.)?(youtube\.com|youtu\.be)/""", RegexOption.IGNORE_CASE).containsMatchIn(u)) {
            platform.openExternal(u); return
        }
        Regex("""/hashtag/([^/?#]+)""").find(u)?.let {
            go(Screen.Search("#${urlDecode(it.groupValues[1])}")); return
        }
        scope.launch {
            val hit = runCatching { YouTube.resolve(u) }.getOrNull()
            // A failed resolve gives null and falls through to the system opener.
            when (hit?.first) {
                "playlist" -> go(Screen.Playlist(hit!!.second))
                "channel" -> go(Screen.Channel(hit!!.second))
                "video" -> watch(Video(hit!!.second, ""))
                else -> platform.openExternal(u)
            }
        }
    }

    /** Share sheet, or a copied link where there is no sheet. */
    fun share(title: String, url: String) {
        if (!platform.share(title, url)) toast(tr("Link copied"))
    }

    fun toast(msg: String) { scope.launch { snackbar.showSnackbar(msg) } }

    // Counts watched videos; at the fifth (or right away when casting) asks once for a
    // GitHub star. Never on TV.
    fun starNote(cast: Boolean = false) {
        val s = store.settings.value
        if (s.starAsked || platform.tv) return
        if (!cast) {
            store.settings.update { it.copy(watchedCount = it.watchedCount + 1) }
            // The snapshot predates the increment, so adding one gives the new count. A stored 4
            // becomes 5, which is not below 5, so the ask goes ahead.
            if (s.watchedCount + 1 < 5) return
        }
        // Marked as asked before the snackbar shows, so dismissing it or leaving the app never
        // brings it back.
        store.settings.update { it.copy(starAsked = true) }
        scope.launch {
            val result = snackbar.showSnackbar(tr("Enjoying DaldeNo? A star on GitHub helps others find it."),
                actionLabel = tr("Star"), withDismissAction = true, duration = SnackbarDuration.Long)
            if (result == SnackbarResult.ActionPerformed)
                platform.openExternal("https://github.com/example-maker/daldeno")
        }
    }
}
