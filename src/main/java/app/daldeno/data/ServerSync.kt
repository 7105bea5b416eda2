package app.daldeno.data

import app.daldeno.engine.HttpError
import app.daldeno.engine.Net
import app.daldeno.engine.ServerVideo
import app.daldeno.engine.Sys
import app.daldeno.engine.at
import app.daldeno.engine.getBool
import app.daldeno.engine.getStr
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Keeps the library in step with a DaldeNo server in the background: queued
 *  changes are sent soon after they are made, and the server's library is pulled
 *  on a timer. */
class ServerSync(private val store: Store, private val scope: CoroutineScope) {

    val problem = MutableStateFlow<String?>(null) // null = not connected, "" = no problem, else "login"/"network"/"notDaldeNo"
    val syncedAt = MutableStateFlow(0L)

    private val mutex = Mutex()
    /**
     * Conflated, so any number of queued changes while the loop waits give a single wake-up.
     */
    private val kick = Channel<Unit>(Channel.CONFLATED)

    val connected get() = store.settings.value.server.isNotEmpty()

    init {
        // A queued change wakes the sync loop.
        store.onQueued = { kick.trySend(Unit) }
        // Keep the channel's auth in step with the connection.
        fun sync(s: Settings) =
            ServerVideo.set(s.server, s.serverUser, s.serverPass, s.serverToken)
        // Set at once, since the collector below starts only when the scope runs it.
        sync(store.settings.value)
        scope.launch { store.settings.state.collect { sync(it) } }
        scope.launch {
            var lastPull = Sys.nowMs()
            while (true) {
                val woken = withTimeoutOrNull(5 * 60_000L) {
                    // The 15 s pause lets changes made close together go out in one sync. The
                    // pause runs inside the 5 minute timeout, so a change at 4:50 runs into the
                    // timeout and that round also pulls.
                    kick.receive(); delay(15_000)
                } != null
                // Woken by a queued change, only the queue goes out; on the timer, or once
                // 5 minutes have passed since the last pull, the server's library is pulled as well.
                val due = !woken || Sys.nowMs() - lastPull >= 5 * 60_000L
                if (connected) runCatching { sync(withPull = due) }
                if (due) lastPull = Sys.nowMs()
            }
        }
    }

    /**
     * Errors are swallowed here, but sync() has already stored them in problem.
     */
    fun refreshSoon() { if (connected) scope.launch { runCatching { sync() } } }

    private fun basic(userPass: String) = Base64.Default.encode(userPass.encodeToByteArray())

    // Bearer token if there is one, otherwise Basic with user and password.
    private fun headers(s: Settings = store.settings.value): Map<String, String> = buildMap {
        put("Accept", "application/json")
        when {
            s.serverToken.isNotEmpty() -> put("Authorization", "Bearer ${s.serverToken}")
            s.serverUser.isNotEmpty() ->
                put("Authorization", "Basic ${basic("${s.serverUser}:${s.serverPass}")}")
        }
    }

    /** Send the queued changes, then pull the latest if [withPull] is set. An error
     *  is recorded in [problem] and thrown again. */
    @Throws(HttpError::class)
    suspend fun sync(withPull: Boolean = true): Unit = mutex.withLock {
        val base = store.settings.value.server
        // Not connected: returns without touching problem.
        if (base.isEmpty()) return
        try {
            // First the queued changes go out in the order they were made, then the library comes down.
            flush(base)
            if (withPull) pull(base)
            problem.value = ""
        } catch (e: Exception) { problem.value = reason(e); throw e }
    }

    @Throws(HttpError::class)
    private suspend fun flush(base: String) {
        while (true) {
            val op = store.queue.value.firstOrNull() ?: return
            // A 4xx other than 401, 403 and 429 means the server rejected the change;
            // it is dropped instead of retried.
            val reply = try {
                Net.post("$base/api/p${op.path}", op.body.toString(), headers())
            } catch (e: HttpError) { if (e.code !in 400..499 || e.code == 401 || e.code == 403 || e.code == 429) throw e; null }
            // The server gives a new playlist its own id.
            if (op.path == "/yt/pl/new" && reply != null) {
                val from = op.body["id"].getStr()
                val to = runCatching { storeJson.parseToJsonElement(reply).at("id").getStr() }.getOrNull()
                // Dropped first: the renaming rewrites this op too, and the rewritten op would be sent again.
                if (from != null && to != null && to != from) { store.queue.update { q -> q - op }; store.renamePlaylistId(from, to) }
            }
            // The op leaves the queue only after it was sent or rejected. A throw keeps it at the
            // head, so the next sync retries it in the same order. Ops queued during the flush are
            // sent by later rounds of this loop.
            store.queue.update { q -> q - op }
        }
    }

    @Throws(HttpError::class)
    private suspend fun pull(base: String) {
        val fresh = storeJson.decodeFromString<Library>(
            Net.get("$base/api/p/yt/export?format=daldeno", headers()))
        // As long as there are still changes to send, the library coming down now could overwrite them.
        if (store.queue.value.isEmpty())
            // The pull time is still recorded even when the library was not replaced.
            store.lib.update { cur -> fresh.copy(groups = cur.groups) } // the local groups are kept
        pullMusic(base)
        syncedAt.value = Sys.nowMs()
    }

    // Whether the local music lists have been sent up yet.
    private var musicSent = false
    @Throws(HttpError::class)
    private suspend fun pullMusic(base: String) {
        try {
            if (!musicSent) {
                musicSent = true // set before the sending, so it is not carried out again when it fails
                val m = store.music.value
                if (m.recent.isNotEmpty() || m.liked.isNotEmpty() || m.opened.isNotEmpty() || m.searches.isNotEmpty())
                    Net.post("$base/api/p/yt/mstate", store.musicLists().toString(), headers())
            }
            val got = storeJson.parseToJsonElement(
                Net.get("$base/api/p/yt/mstate", headers())) as? kotlinx.serialization.json.JsonObject
            if (got != null && store.queue.value.none { it.path == "/yt/mstate" })
                store.takeServerMusic(got) // skipped while a local music change is still queued
        } catch (e: HttpError) { if (e.code == 401 || e.code == 403) throw e } // other errors are ignored
    }

    @Throws(HttpError::class)
    private suspend fun pushAll(base: String, s: Settings) {
        val lib = store.lib.value
        // Nothing is sent when all five lists are empty; groups are not counted.
        if (lib.subs.isEmpty() && lib.hist.isEmpty() && lib.wl.isEmpty() && lib.likes.isEmpty() && lib.playlists.isEmpty()) return
        val text = Transfer.exportFile(lib, "daldeno").second.decodeToString()
        val body = buildJsonObject { put("text", text) }
        try { Net.post("$base/api/p/yt/import", body.toString(), headers(s)) }
        catch (e: HttpError) { if (e.code != 400) throw e } // a 400 is ignored
    }

    // A local import is pushed to the server too.
    fun importedLocally() {
        if (!connected) return
        // sync() takes the mutex itself and Mutex is not reentrant, so it is called only after
        // withLock has released it.
        scope.launch { runCatching { mutex.withLock { pushAll(store.settings.value.server, store.settings.value) }; sync() } }
    }

    /** Connect with user name and password. Returns null on success, otherwise an
     *  error key. */
    suspend fun connect(address: String, user: String, pass: String): String? {
        val base = normalize(address) ?: return "address"
        return connectAs(base, store.settings.value.copy(
            server = base, serverUser = user.trim(), serverPass = pass, serverToken = ""))
    }

    /** Connect by signing in in the browser: [show] gets the sign-in link and a short
     *  code, then the server is polled for an app token for up to ten minutes. */
    suspend fun connectInBrowser(
        address: String, name: String,
        show: (path: String, pin: String) -> Unit,
    ): String? {
        val base = normalize(address) ?: return "address"
        val server = try {
            // Sent without auth headers, since no credentials exist yet in this flow.
            val h = Net.get("$base/api/p/health", mapOf("Accept" to "application/json"))
            storeJson.parseToJsonElement(h) as kotlinx.serialization.json.JsonObject
        } catch (e: Exception) { return reason(e) }
        if (server["ok"] != kotlinx.serialization.json.JsonPrimitive(true)) return "notDaldeNo"
        if (!server.at("app_sign_in").getBool()) return "noBrowserSignIn"
        val start = try {
            val r = Net.post("$base/api/p/auth/app/start",
                buildJsonObject { put("name", name) }.toString(),
                mapOf("Accept" to "application/json", "Content-Type" to "application/json"))
            storeJson.parseToJsonElement(r) as kotlinx.serialization.json.JsonObject
        } catch (e: Exception) {
            // A 404 means the server has no browser sign-in.
            return if (e is HttpError && e.code == 404) "noBrowserSignIn" else reason(e)
        }
        val code = start.at("code").getStr().orEmpty()
        // An 8-character code "WXYZ5678" is shown as "WXYZ-5678"; a code of 4 or fewer characters
        // ends with a bare dash.
        show(base + (start.at("path").getStr().orEmpty()), "${code.take(4)}-${code.drop(4)}")
        var token: String? = null
        withTimeoutOrNull(10 * 60_000L) {
            // The loop checks isNullOrEmpty, so an empty token only ends it through the break. One
            // poll every 2.5 s gives at most about 240 polls in ten minutes.
            while (token.isNullOrEmpty()) {
                delay(2_500)
                try {
                    val r = Net.get("$base/api/p/auth/app/poll?c=$code", mapOf(
                        "Accept" to "application/json"))
                    token = (storeJson.parseToJsonElement(r)
                        as kotlinx.serialization.json.JsonObject).at("token").getStr()
                } catch (e: Exception) {
                    // A 404 ends the waiting, other errors are retried.
                    if (e !is HttpError || e.code != 404) token = null else { token = ""; break }
                }
            }
        }
        // Copied to a local because the captured var cannot be smart-cast.
        val t = token
        if (t.isNullOrEmpty()) return "expired"
        return connectAs(base, store.settings.value.copy(
            server = base, serverUser = "", serverPass = "", serverToken = t))
    }

    /** Check the server, push the local library up, save the settings and pull
     *  the server's library. */
    private suspend fun connectAs(base: String, s: Settings): String? {
        val h = try { Net.get("$base/api/p/health", headers(s)) } catch (e: Exception) { return reason(e) }
        val server = runCatching { storeJson.parseToJsonElement(h) as kotlinx.serialization.json.JsonObject }.getOrNull()
            ?: return "notDaldeNo"
        if (server["ok"] != kotlinx.serialization.json.JsonPrimitive(true)) return "notDaldeNo"
        // Public servers are not connected to.
        if (server.at("public").getBool()) return "public"
        // pushAll and pull are called directly because sync() would try to take this same lock.
        return mutex.withLock {
            try {
                pushAll(base, s)
                // After the full push the queued changes are no longer needed.
                store.queue.update { emptyList() }
                // Saved before the pull, so a failing pull still leaves the connection set up. The
                // settings collector then hands the new auth to ServerVideo.
                store.settings.update { s }
                // If pushAll throws, the settings are not saved and the queue is kept.
                pull(base)
            } catch (e: Exception) { return@withLock reason(e) }
            problem.value = ""
            null
        }
    }

    // Resets the sync state after the signed-in person changed.
    fun personChanged() { problem.value = if (store.settings.value.server.isEmpty()) null else ""; syncedAt.value = 0 }

    fun disconnect() {
        store.settings.update { it.copy(server = "", serverUser = "", serverPass = "", serverToken = "") }
        // The queued changes belong to the old server and are dropped with it.
        store.queue.update { emptyList() }
        problem.value = null; syncedAt.value = 0
    }

    private fun reason(e: Exception): String = when {
        e is HttpError && (e.code == 401 || e.code == 403) -> "login"
        e is HttpError && e.code == 404 -> "notDaldeNo"
        e is kotlinx.serialization.SerializationException -> "notDaldeNo"
        else -> "network"
    }

    companion object {
        fun normalize(raw: String): String? {
            var s = raw.trim().trimEnd('/')
            if (s.isEmpty() || s.contains(' ')) return null
            if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://$s"
            return if (s.matches(Regex("^https?://[^/?#:]+(:[0-9]+)?([/?#].*)?$"))) s else null
        }
    }
}
