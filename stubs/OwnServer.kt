// Stands in for the user's own DaldeNo server (Settings.server, on its own loopback port): the
// /api/p sync API keeping one library and the music lists in memory, sign-in with user/password
// (Basic) or an app token got through the browser sign-in, and /api/v1/videos plus /companion
// answering from the catalogue.
package stubs

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

object OwnServer {
    class Pl(var title: String, val items: MutableList<JsonObject> = mutableListOf(), var updated: Long = now())

    private val subs = LinkedHashMap<String, JsonObject>()
    private val hist = mutableListOf<JsonObject>()
    private val pos = LinkedHashMap<String, List<Long>>()
    private val lists = mapOf("wl" to mutableListOf<JsonObject>(), "likes" to mutableListOf())
    private val dislikes = mutableListOf<String>()
    private val playlists = LinkedHashMap<String, Pl>()
    private val music = listOf("recent", "likes", "opened", "searches").associateWith { mutableListOf<JsonObject>() }
    private var made = 0

    /** Browser sign-in codes: code -> token once the sign-in page was opened, else "". */
    private val codes = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    private fun now() = System.currentTimeMillis() / 1000

    fun route(r: Req): Res {
        val p = r.path
        when {
            p == "/api/p/health" -> return if (r.headers.getFirst("Authorization") != null && !authed(r)) refused()
                else json(o("ok" to true, "public" to false, "app_sign_in" to true, "name" to "DaldeNo stub"))
            p == "/api/p/auth/app/start" -> {
                val code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
                codes[code] = ""
                return json(o("code" to code, "path" to "/signin?c=$code"))
            }
            p == "/api/p/auth/app/poll" -> {
                val t = codes[r.q("c")] ?: return json(o("error" to "unknown code"), 404)
                return json(o("token" to t.ifEmpty { null }))
            }
            // The page the user opens in the browser; opening it signs the app in as the stub's user.
            p == "/signin" -> {
                val c = r.q("c")?.takeIf { codes[it] == "" } ?: return text("Unknown or used code", "text/html", 404)
                codes[c] = "tok" + (1..24).map { "abcdef0123456789".random() }.joinToString("")
                tokens += codes[c]!!
                return text("<p>Signed in as ${Stubs.USER}. You can go back to the app.</p>", "text/html")
            }
            !authed(r) -> return refused()
        }
        return synchronized(this) {
            when {
                p == "/api/p/yt/export" -> json(library())
                p == "/api/p/yt/mstate" && r.method == "GET" -> json(music)
                p == "/api/p/yt/import" -> import(r.json.s("text"))
                p.startsWith("/api/p/yt/") -> op(p.removePrefix("/api/p"), r.json)
                p.startsWith("/api/v1/videos/") -> video(p.substringAfterLast('/'))
                p.startsWith("/api/v1/captions/") || p.startsWith("/companion/api/v1/captions/") ->
                    vtt(p.substringAfterLast('/'), null)
                p.startsWith("/api/p/sub/") -> p.removePrefix("/api/p/sub/")
                    .let { vtt(it.take(11), it.drop(11).filter(Char::isLetter).ifEmpty { r.q("lang") ?: r.q("tlang") }) }
                p == "/companion/videoplayback" -> Media.serve(r)
                else -> notFound
            }
        }
    }

    private fun authed(r: Req): Boolean {
        val a = r.headers.getFirst("Authorization") ?: return false
        return a.removePrefix("Bearer ") in tokens ||
            a == "Basic " + Base64.getEncoder().encodeToString("${Stubs.USER}:${Stubs.PASS}".toByteArray())
    }

    private fun refused() = json(o("error" to "login required"), 401)
    private fun vtt(id: String, to: String?) = Catalog.vtt(id, "en", to)?.let { text(it, "text/vtt") } ?: notFound

    fun library() = o("subs" to subs, "hist" to hist, "pos" to pos, "wl" to lists["wl"], "likes" to lists["likes"],
        "dislikes" to dislikes, "playlists" to playlists.mapValues { (_, p) -> o("title" to p.title, "items" to p.items, "updated" to p.updated) })

    private fun JsonElement?.int(k: String) = (el(k) as? JsonPrimitive)?.intOrNull
    private fun stamped(m: JsonElement?) = JsonObject((m as? JsonObject ?: JsonObject(emptyMap())) + ("at" to JsonPrimitive(now())))
    private fun MutableList<JsonObject>.put(m: JsonObject, on: Boolean, max: Int = 5000) {
        removeAll { it.s("id") == m.s("id") }
        if (on) add(0, m)
        while (size > max) removeLast()
    }

    /** The queued changes the app sends to /api/p + op path. */
    private fun op(path: String, b: JsonObject): Res {
        val id = b.s("id") ?: ""
        when (path) {
            "/yt/sub" -> if ((b.el("on") as? JsonPrimitive)?.booleanOrNull != false)
                subs[id] = o("name" to (b.s("name") ?: ""), "thumb" to (b.s("thumb") ?: ""), "at" to now()) else subs -= id
            "/yt/pos" -> {
                pos[id] = listOf(b.int("t")?.toLong() ?: 0, b.int("len")?.toLong() ?: 0, now())
                hist.put(stamped(b.el("meta")), true, 3000)
            }
            "/yt/hist/del" -> if (b.s("all") == "true") { hist.clear(); pos.clear() } else { hist.put(o("id" to id), false); pos -= id }
            "/yt/list" -> {
                val on = b.s("on") == "true"
                val v = b.el("video") as? JsonObject ?: return json(o("error" to "no video"), 400)
                val vid = v.s("id") ?: ""
                when (val l = b.s("list")) {
                    "dislikes" -> { dislikes -= vid; if (on) { dislikes += vid; lists["likes"]!!.put(v, false) } }
                    "likes", "wl" -> { lists[l]!!.put(v, on); if (on && l == "likes") dislikes -= vid }
                    else -> playlists[l]?.run { items.removeAll { it.s("id") == vid }; if (on) items += v; updated = now() }
                        ?: return notFound
                }
            }
            "/yt/pl/new" -> {
                val mine = "PLsrv" + "%029d".format(++made)
                playlists[mine] = Pl(b.s("title") ?: "").apply { (b.el("video") as? JsonObject)?.let { items += it } }
                return json(o("id" to mine))
            }
            "/yt/pl/rename" -> playlists[id]?.run { title = b.s("title") ?: title; updated = now() } ?: return notFound
            "/yt/pl/del" -> playlists.remove(id) ?: return notFound
            "/yt/pl/move" -> {
                val p = playlists[id] ?: return notFound
                val from = b.int("from") ?: -1
                val to = b.int("to") ?: -1
                if (from !in p.items.indices || to !in p.items.indices) return json(o("error" to "out of range"), 400)
                p.items.add(to, p.items.removeAt(from)); p.updated = now()
            }
            "/yt/mstate" -> {
                val all = b.el("lists") as? JsonObject
                if (all != null) music.forEach { (k, l) -> l.clear(); (all[k] as? JsonArray)?.forEach { (it as? JsonObject)?.let(l::add) } }
                else {
                    val l = music[b.s("k")] ?: return json(o("error" to "unknown list"), 400)
                    b.s("drop")?.let { d -> l.removeAll { it.s("id") == d } }
                    (b.el("item") as? JsonObject)?.let { l.put(it, true, 200) }
                }
            }
            else -> return notFound
        }
        return json(o("ok" to true))
    }

    /** A DaldeNo backup pushed by the app; entries the server lacks are added. */
    private fun import(text: String?): Res {
        val root = runCatching { Json.parseToJsonElement(text ?: "") as JsonObject }.getOrNull()
        if (root?.s("format") != "daldeno-backup") return json(o("error" to "not a DaldeNo backup"), 400)
        (root["subs"] as? JsonObject)?.forEach { (k, v) -> if (k !in subs) subs[k] = v as JsonObject }
        fun arr(k: String) = (root[k] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        arr("hist").forEach { m -> if (hist.none { it.s("id") == m.s("id") }) hist += m }
        for (k in listOf("wl", "likes")) arr(k).forEach { m -> if (lists[k]!!.none { it.s("id") == m.s("id") }) lists[k]!! += m }
        (root["dislikes"] as? JsonArray)?.forEach { d -> (d as? JsonPrimitive)?.content?.let { if (it !in dislikes) dislikes += it } }
        (root["pos"] as? JsonObject)?.forEach { (k, v) -> pos.getOrPut(k) { (v as JsonArray).map { (it as JsonPrimitive).longOrNull ?: 0 } } }
        (root["playlists"] as? JsonObject)?.forEach { (k, v) ->
            if (k !in playlists) playlists[k] = Pl(v.s("title") ?: "", arr(v, "items").toMutableList(), (v.el("updated") as? JsonPrimitive)?.longOrNull ?: now())
        }
        return json(o("ok" to true, "subs" to subs.size, "hist" to hist.size, "playlists" to playlists.size))
    }

    private fun arr(v: JsonElement, k: String) = (v.el(k) as? JsonArray).orEmpty().filterIsInstance<JsonObject>()

    /** Invidious-shaped video details; format URLs are googlevideo ones the app proxies via /companion. */
    private fun video(id: String): Res {
        val v = Catalog.video(id) ?: return json(o("error" to "This video is unavailable"), 404)
        return json(o("type" to "video", "title" to v.title, "videoId" to v.id, "author" to v.ch.name, "authorId" to v.ch.id,
            "lengthSeconds" to v.len, "viewCount" to v.views, "likeCount" to v.likes, "description" to v.desc,
            "keywords" to v.keywords, "published" to Catalog.date(v.days).toEpochDay() * 86400, "liveNow" to false,
            "adaptiveFormats" to Media.formats.map { f ->
                o("url" to Media.url(v.id, f), "type" to f.type, "itag" to "${f.itag}", "bitrate" to "${f.bitrate}",
                    "clen" to "${f.bytes.size}", "init" to "${f.init.first}-${f.init.last}", "index" to "${f.index.first}-${f.index.last}",
                    "size" to if (f.video) "${f.w}x${f.h}" else null, "fps" to if (f.video) 10 else null,
                    "qualityLabel" to if (f.video) "${f.h}p" else null,
                    "audioSampleRate" to if (f.video) null else 22050, "audioChannels" to if (f.video) null else 1)
            },
            "captions" to listOf(o("label" to "English", "language_code" to "en", "url" to "/api/v1/captions/${v.id}?label=English"))))
    }
}
