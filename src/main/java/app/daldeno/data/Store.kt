package app.daldeno.data

import app.daldeno.engine.Sys
import app.daldeno.engine.Video
import app.daldeno.engine.getStr
import app.daldeno.engine.hex
import app.daldeno.engine.sha256
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okio.FileSystem
import okio.Path
import kotlin.random.Random

/**
 * Storage root — all files under [base].
 */
class Store(dir: Path, initialSettings: Settings = Settings()) {
    /**
     * SupervisorJob keeps one failed child from cancelling the other files' work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Sys.IO)

    val lib = JsonFile(dir / "library.json", Library.serializer(), Library(), scope)
    val taste = JsonFile(dir / "taste.json", Taste.serializer(), Taste(), scope)
    val settings = JsonFile(dir / "settings.json", Settings.serializer(), initialSettings, scope)
    val profiles = JsonFile(dir / "profiles.json", MapSerializer(String.serializer(), Taste.serializer()), emptyMap(), scope)
    val queue = JsonFile(dir / "sync-queue.json", ListSerializer(SyncOp.serializer()), emptyList(), scope)
    val avatars = JsonFile(dir / "avatars.json", MapSerializer(String.serializer(), String.serializer()), emptyMap(), scope)
    /** Watch-time statistics — device-local, never synced to the server. */
    val stats = JsonFile(dir / "stats.json", WatchStats.serializer(), WatchStats(), scope)
    val music = JsonFile(dir / "music.json", MusicData.serializer(), MusicData(), scope)

    /** Fires when a mutation lands in the sync queue. */
    var onQueued: (() -> Unit)? = null

    /** Write all pending files to disk now. */
    fun flush() { lib.flushNow(); taste.flushNow(); settings.flushNow(); profiles.flushNow(); queue.flushNow(); avatars.flushNow(); stats.flushNow(); music.flushNow() }

    // ── PEOPLE ──
    // Who uses the app: the current person's id, "<id>:<label>" entries and
    // hashed PINs. Each person's own files are kept under people/<id>/, the
    // first person's (id "") under people/_first/.
    val people = JsonFile(dir / "people.json", People.serializer(), People(), scope)

    private val base = dir

    /**
     * The first person's empty id maps to "_first" because an empty path segment would point at
     * people/ itself.
     */
    private fun folder(id: String) = base / "people" / id.ifEmpty { "_first" }

    /** The files that belong to one person, with their names on disk. */
    private val own get() = listOf(
        lib to "library.json", taste to "taste.json", settings to "settings.json", profiles to "profiles.json",
        queue to "sync-queue.json", stats to "stats.json", music to "music.json",
    )

    /**
     * Order matters: flush so memory matches disk, save the live files into the leaving person's
     * folder, then load the arriving person's. The people and avatars files are not in own, so
     * they stay shared by every person.
     */
    fun switchPerson(id: String) {
        val old = people.value.current
        if (id == old) return
        // Snapshot taken before takeFrom below replaces the live settings with the incoming
        // person's file.
        val langRegionTheme = settings.value.let { Triple(it.lang, it.region, it.dark) }
        val wasEmpty = !FileSystem.SYSTEM.exists(folder(id) / "settings.json")
        flush()
        for ((file, name) in own) file.copyTo(folder(old) / name)
        for ((file, name) in own) file.takeFrom(folder(id) / name)
        // a person new to this device starts with the current language, region and theme
        if (wasEmpty) settings.update { it.copy(lang = langRegionTheme.first, region = langRegionTheme.second, dark = langRegionTheme.third) }
        people.update { it.copy(current = id) }
        flush()
        // flush() does not include people, so the new current id is written separately.
        people.flushNow()
    }

    /** Adds a person and returns the new id. */
    fun addPerson(name: String): String {
        // Base-36 milliseconds, e.g. 1000 ms gives "prs".
        val id = "p" + Sys.nowMs().toString(36)
        // While the list is empty it is seeded with "", the first person's entry, so that person
        // stays listed.
        people.update { it.copy(names = (it.names.ifEmpty { listOf("") }) + "$id:$name") }
        people.flushNow()
        return id
    }

    fun hasPin(id: String) = people.value.pins[id] != null

    /** True when [id] has no PIN or [pin] matches it. */
    fun pinOk(id: String, pin: String) = people.value.pins[id].let { it == null || it == pinHash(id, pin) }

    /** Sets the PIN of [id]; null removes it. */
    fun setPin(id: String, pin: String?) {
        people.update { p -> p.copy(pins = if (pin == null) p.pins - id else p.pins + (id to pinHash(id, pin))) }
        people.flushNow()
    }

    /**
     * The id is part of the hash, so the same PIN hashes differently for each person.
     */
    private fun pinHash(id: String, pin: String) = sha256("daldeno-person:$id:$pin".encodeToByteArray()).hex()

    /** Removes a person's files and entry. The current person stays. */
    fun removePerson(id: String) {
        if (id == people.value.current) return                       // the current person cannot be removed
        // A failed delete is ignored, and the entry is still removed.
        runCatching { FileSystem.SYSTEM.deleteRecursively(folder(id)) }
        people.update { p -> p.copy(names = p.names.filterNot { Store.personId(it) == id }, pins = p.pins - id) }
        people.flushNow()
    }

    /** Queues a change for the server when one is set. A non-empty [key]
     *  replaces any queued op with the same key. */
    private fun push(path: String, key: String = "", body: JsonObjectBuilder.() -> Unit) {
        // With no server set, nothing is queued and onQueued does not fire.
        if (settings.value.server.isEmpty()) return
        val op = SyncOp(path, buildJsonObject(body), key)
        // A keyed op replaces the earlier one and moves to the back. For example, subscribe then
        // unsubscribe the same channel leaves one queued op with on=false.
        queue.update { (if (key.isNotEmpty()) it.filterNot { q -> q.key == key } else it) + op }
        onQueued?.invoke()
    }

    /** Stored timestamps are whole seconds. */
    private fun now() = Sys.nowMs() / 1000

    private fun JsonObjectBuilder.video(m: Meta) = put("video", storeJson.encodeToJsonElement(Meta.serializer(), m))

    // ── HISTORY ──
    /**
     * Adds [sec] seconds of watch time to today: per artist for [music], else
     * per channel. [started] counts one more play. Only the latest 400 days are kept.
     */
    fun addWatch(v: Video, sec: Long, music: Boolean, started: Boolean = false) {
        // A zero-length call still counts when started is true, so a play is recorded before any
        // time accrues.
        if (settings.value.historyOff || (sec <= 0 && !started)) return
        val day = Sys.today()
        stats.update { s ->
            val a = s.days[day] ?: DayStats()
            // music is counted per artist, video per channel
            val d = if (music) a.copy(music = a.music + sec,
                    art = if (v.author.isEmpty()) a.art else a.art + (v.author to ((a.art[v.author] ?: 0L) + sec)))
                    else a.copy(video = a.video + sec,
                    ch = if (v.channelId.isEmpty()) a.ch else a.ch + (v.channelId to ((a.ch[v.channelId] ?: 0L) + sec)))
            val days = (s.days + (day to d.copy(n = d.n + (if (started) 1 else 0))))
                .let { if (it.size > 400) it.entries.sortedByDescending { e -> e.key }.take(400).associate { e -> e.key to e.value } else it }
            // The channel-to-name map is only updated from video plays, and only when the name
            // changed.
            s.copy(days = days, names = if (!music && v.channelId.isNotEmpty() && v.author.isNotEmpty() && s.names[v.channelId] != v.author) s.names + (v.channelId to v.author) else s.names)
        }
    }

    // ── MUSIC ──
    fun rememberSong(m: SongMeta) {
        if (settings.value.historyOff) return
        // Newest first, one entry per id, capped at 200.
        music.update { s -> s.copy(recent = (listOf(m) + s.recent.filterNot { it.id == m.id }).take(200)) }
        push("/yt/mstate") { put("k", "recent"); put("item", songJson(m)) }
    }
    private fun songJson(m: SongMeta) = storeJson.encodeToJsonElement(SongMeta.serializer(), m)
    private fun cardJson(c: CardMeta) = buildJsonObject { put("id", c.id); put("title", c.title); put("sub", c.subtitle); put("art", c.art); put("kind", c.kind) }
    private fun serverArray(obj: JsonObject, key: String) = (obj[key] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
    private fun serverString(obj: JsonObject, key: String) = (obj[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    fun takeServerMusic(json: JsonObject) {
        fun list(k: String) = serverArray(json, k).mapNotNull { runCatching { storeJson.decodeFromJsonElement(SongMeta.serializer(), it) }.getOrNull() }
        // The server copy replaces all four lists outright. Songs that fail to decode are skipped
        // instead of failing the whole import.
        music.update { s -> s.copy(recent = list("recent"), liked = list("likes"),
            opened = serverArray(json, "opened").map { CardMeta(serverString(it, "id"), serverString(it, "title"), serverString(it, "sub"), serverString(it, "art"), serverString(it, "kind")) }.filter { it.id.isNotEmpty() },
            searches = serverArray(json, "searches").map { serverString(it, "id") }.filter { it.isNotEmpty() }) }
    }

    fun musicLists(): JsonObject = buildJsonObject {
        put("lists", buildJsonObject {
            val s = music.value
            put("recent", JsonArray(s.recent.map(::songJson))); put("likes", JsonArray(s.liked.map(::songJson)))
            put("opened", JsonArray(s.opened.map(::cardJson))); put("searches", JsonArray(s.searches.map { buildJsonObject { put("id", it) } }))
        })
    }

    fun rememberMusicSearch(q: String) {
        val t = q.trim()
        if (t.isEmpty() || settings.value.historyOff) return
        // Duplicates are matched ignoring case, and the newest spelling is kept at the front. The
        // list is capped at 20.
        music.update { s -> s.copy(searches = (listOf(t) + s.searches.filterNot { it.equals(t, true) }).take(20)) }
        push("/yt/mstate") { put("k", "searches"); put("item", buildJsonObject { put("id", t) }) }
    }
    fun rememberCard(c: CardMeta) {
        if (settings.value.historyOff) return
        // Newest first, one entry per id, capped at 40.
        music.update { s -> s.copy(opened = (listOf(c) + s.opened.filterNot { it.id == c.id }).take(40)) }
        push("/yt/mstate") { put("k", "opened"); put("item", cardJson(c)) }
    }
    fun likeSong(m: SongMeta, on: Boolean) {
        // Liking moves the song to the front, and unliking removes it. Likes are kept even when
        // history is off.
        music.update { s -> s.copy(liked = (if (on) listOf(m) else emptyList()) + s.liked.filterNot { it.id == m.id }) }
        push("/yt/mstate") { put("k", "likes"); if (on) put("item", songJson(m)) else put("drop", m.id) }
    }

    fun isSubbed(cid: String) = cid in lib.value.subs

    fun subscribe(cid: String, name: String, thumb: String, on: Boolean) {
        // Re-subscribing replaces the entry with a fresh now().
        lib.update { it.copy(subs = if (on) it.subs + (cid to Sub(name, thumb, now())) else it.subs - cid) }
        push("/yt/sub", "sub:$cid") { put("id", cid); put("on", on); put("name", name); put("thumb", thumb) }
    }

    /** Refreshes a followed channel's name and thumbnail; empty values keep the old ones. */
    fun updateSub(cid: String, name: String, thumb: String) {
        lib.update { it.subs[cid]?.let { s -> it.copy(subs = it.subs + (cid to s.copy(name = name.ifEmpty { s.name }, thumb = thumb.ifEmpty { s.thumb }))) } ?: it }
    }

    fun newGroup(name: String) {
        val v = name.trim().take(60); if (v.isEmpty()) return
        lib.update { if (it.groups.any { g -> g.name == v }) it else it.copy(groups = it.groups + SubGroup(v)) }
    }

    fun renameGroup(old: String, name: String) {
        val v = name.trim().take(60); if (v.isEmpty() || v == old) return
        // A rename onto an existing group name leaves the groups unchanged.
        lib.update { if (it.groups.any { g -> g.name == v }) it else it.copy(groups = it.groups.map { g -> if (g.name == old) g.copy(name = v) else g }) }
        if (settings.value.subsGroup == old) settings.update { it.copy(subsGroup = v) }
    }

    fun deleteGroup(name: String) {
        lib.update { it.copy(groups = it.groups.filterNot { g -> g.name == name }) }
        if (settings.value.subsGroup == name) settings.update { it.copy(subsGroup = "") }
    }

    /** Adds [cid] to or removes it from the group called [name]. */
    fun setInGroup(name: String, cid: String, on: Boolean) = lib.update { l ->
        l.copy(groups = l.groups.map { if (it.name != name) it else it.copy(channels = (it.channels - cid) + (if (on) listOf(cid) else emptyList())) })
    }

    /** Drops every subscription and queues an unsubscribe for each. */
    fun unsubscribeAll() {
        // Keys are read before the clear so each channel still gets its unsubscribe op.
        val ids = lib.value.subs.keys
        lib.update { it.copy(subs = emptyMap()) }
        // Keyed per channel, replacing any queued subscribe for it.
        for (cid in ids) push("/yt/sub", "sub:$cid") { put("id", cid); put("on", false) }
    }

    /** Fills in title/author on stored copies of [id] whose title is empty. */
    fun fillMeta(id: String, title: String, author: String, authorId: String) {
        if (title.isEmpty()) return
        // Only copies with an empty title are filled, and author fields already present are kept.
        fun Meta.filled() = if (this.id == id && this.title.isEmpty()) copy(title = title, author = this.author.ifEmpty { author }, authorId = this.authorId.ifEmpty { authorId }) else this
        lib.update { it.copy(hist = it.hist.map { m -> m.filled() }, wl = it.wl.map { m -> m.filled() }, likes = it.likes.map { m -> m.filled() },
            playlists = it.playlists.mapValues { (_, p) -> if (p.items.none { m -> m.id == id }) p else p.copy(items = p.items.map { m -> m.filled() }) }) }
    }

    // ── POSITIONS (where-you-were) ──
    fun savePosition(v: Video, seconds: Long, length: Long) {
        if (settings.value.historyOff) return
        lib.update {
            // Each entry is [seconds, length, savedAt]. Above 5000 entries the oldest savedAt are
            // dropped, and an entry without one counts as 0.
            val pos = (it.pos + (v.id to listOf(seconds, length, now()))).let { p ->
                if (p.size > 5000) p.entries.sortedByDescending { (_, arr) -> arr.getOrElse(2) { 0 } }.take(5000).associate { (k, v) -> k to v } else p
            }
            // Keep the title we have: a beat that arrives before the title is
            // known must not overwrite the history's copy.
            val known = it.hist.firstOrNull { m -> m.id == v.id }
            // A known entry moves to the front with a fresh timestamp but keeps its old title.
            val stamped = v.meta(now()).let { m -> if (known != null && m.title.isEmpty()) known.copy(at = now()) else m }
            it.copy(
                hist = (listOf(stamped) + it.hist.filterNot { m -> m.id == v.id }).take(3000),
                pos = pos,
            )
        }
        // Keyed per video, so only the latest position for each video waits in the queue.
        push("/yt/pos", "pos:${v.id}") { put("id", v.id); put("t", seconds); put("len", length); put("meta", storeJson.encodeToJsonElement(Meta.serializer(), v.meta())) }
    }

    /** The saved position of [id], unless it is too near the start or the end. */
    fun position(id: String): Long? = lib.value.pos[id]?.let { arr ->
        val t = arr.getOrElse(0) { 0 }; val len = arr.getOrElse(1) { 0 }
        // Null near either edge. With len=100, t=10 gives 10 and t=90 gives null (90 > 85). A len
        // of 0 or less means the end is unknown, so only the start limit applies.
        if (t >= 10 && (len <= 0 || t <= len - 15)) t else null
    }

    // ── HISTORY MANAGEMENT ──
    fun removeFromHistory(id: String) {
        lib.update { it.copy(hist = it.hist.filterNot { m -> m.id == id }, pos = it.pos - id) }
        push("/yt/hist/del") { put("id", id) }
    }

    fun clearHistory() {
        lib.update { it.copy(hist = emptyList(), pos = emptyMap()) }
        // Only history and positions are cleared on the server. No op is queued for the stats or
        // music lists cleared below, and likes and opened cards are kept.
        push("/yt/hist/del") { put("all", true) }
        // watch-time stats and music history are cleared too
        stats.update { WatchStats() }
        music.update { it.copy(recent = emptyList(), searches = emptyList()) }
    }

    // ── COLLECTIONS (likes / dislikes / wl / custom playlists) ──
    fun inList(list: String, id: String): Boolean = when (list) {
        "likes" -> lib.value.likes.any { it.id == id }
        "dislikes" -> id in lib.value.dislikes
        "wl" -> lib.value.wl.any { it.id == id }
        else -> lib.value.playlists[list]?.items?.any { it.id == id } == true
    }

    fun setInList(list: String, v: Video, on: Boolean) {
        // Keyed by list and video, so rapid toggles leave only the last state queued.
        setInListHere(list, v, on); push("/yt/list", "list:$list:${v.id}") { put("list", list); put("on", on); video(v.meta()) }
    }

    /** Likes and dislikes exclude each other; anything other than likes,
     *  dislikes or wl is a custom playlist id. */
    private fun setInListHere(list: String, v: Video, on: Boolean) = lib.update { s ->
        val m = v.meta()
        when (list) {
            "dislikes" -> s.copy(
                likes = if (on) s.likes.filterNot { it.id == v.id } else s.likes,
                dislikes = s.dislikes.filterNot { it == v.id } + (if (on) listOf(v.id) else emptyList()))
            "likes" -> s.copy(
                likes = (if (on) listOf(m) else emptyList()) + s.likes.filterNot { it.id == v.id },
                dislikes = if (on) s.dislikes - v.id else s.dislikes)
            "wl" -> s.copy(wl = (if (on) listOf(m) else emptyList()) + s.wl.filter { it.id != v.id })
            else -> {
                // An unknown playlist leaves the library unchanged, though setInList still queues
                // the op.
                val p = s.playlists[list] ?: return@update s
                s.copy(playlists = s.playlists + (list to
                    p.copy(items = p.items.filter { mm -> mm.id != v.id } + if (on) listOf(m) else emptyList(), updated = now())))
            }
        }
    }

    fun newPlaylist(title: String, first: Video?): String {
        // A local id of "HP" plus 16 hex characters, used until renamePlaylistId swaps in the
        // server's.
        val id = "HP" + Random.nextBytes(8).hex()
        lib.update { it.copy(playlists = it.playlists + (id to PlaylistData(title.take(150), listOfNotNull(first?.meta()), now()))) }
        push("/yt/pl/new") { put("id", id); put("title", title.take(150)); if (first != null) video(first.meta()) }
        return id
    }

    fun renamePlaylist(id: String, title: String) {
        lib.update { it.playlists[id]?.let { p -> it.copy(playlists = it.playlists + (id to p.copy(title = title.take(150), updated = now()))) } ?: it }
        // Keyed per playlist, so only the last title waits in the queue.
        push("/yt/pl/rename", "rename:$id") { put("id", id); put("title", title.take(150)) }
    }

    fun deletePlaylist(id: String) {
        lib.update { it.copy(playlists = it.playlists - id) }
        push("/yt/pl/del") { put("id", id) }
    }

    /** Re-keys a local playlist, and the queued ops that name it, to the server's id. */
    fun renamePlaylistId(mine: String, theirs: String) {
        lib.update { s -> s.playlists[mine]?.let { list -> s.copy(playlists = (s.playlists - mine) + (theirs to list)) } ?: s }
        // Queued ops carrying the old id under "id" or "list" are rewritten. When both fields
        // match, only "id" is changed.
        queue.update { q -> q.map { op -> val b = op.body; when { b["id"].getStr() == mine -> op.copy(body = JsonObject(b + ("id" to JsonPrimitive(theirs)))); b["list"].getStr() == mine -> op.copy(body = JsonObject(b + ("list" to JsonPrimitive(theirs)))); else -> op } } }
    }

    /** Moves an item within a custom playlist; out-of-range indices do nothing. */
    fun movePlaylistItem(id: String, from: Int, to: Int) {
        val items = lib.value.playlists[id]?.items ?: return
        // Rejected before the push, so an out-of-range move is never sent to the server.
        if (from !in items.indices || to !in items.indices) return
        moveHere(id, from, to)
        push("/yt/pl/move") { put("id", id); put("from", from); put("to", to) }
    }

    private fun moveHere(id: String, from: Int, to: Int) = lib.update { s ->
        val p = s.playlists[id] ?: return@update s
        val items = p.items.toMutableList()
        // Checked again here because the list may have changed since movePlaylistItem read it.
        if (from !in items.indices || to !in items.indices) return@update s
        // Remove, then insert at the target index. For example, [a,b,c] moved from 0 to 2 gives
        // [b,c,a].
        items.add(to, items.removeAt(from))
        s.copy(playlists = s.playlists + (id to p.copy(items = items, updated = now())))
    }

    companion object {
        /** The id part of a "<id>:<label>" entry. */
        fun personId(entry: String): String = if (entry.isEmpty()) "" else entry.substringBefore(":")

        /** The label part of a "<id>:<label>" entry. */
        fun personName(entry: String): String = entry.substringAfter(":", "")
    }
}
