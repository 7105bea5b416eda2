package app.daldeno.engine

import app.daldeno.ui.L
import app.daldeno.ui.tr
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement

/**
 * Reads videos through the user's own server, via its `/api/v1` API.
 * googlevideo formats are fetched through its `/companion` proxy, which lives
 * on the same origin, so everything is fetched with one auth header.
 */
object ServerVideo {
    @Volatile private var base = ""
    @Volatile private var auth: String? = null

    val on get() = base.isNotEmpty()

    fun set(server: String, user: String, pass: String, token: String = "") {
        base = server.trim().trimEnd('/')
        // A Bearer token beats Basic auth
        auth = when {
            token.isNotEmpty() -> "Bearer $token"
            user.isNotEmpty() -> "Basic " + Base64.Default.encode(
                "$user:$pass".encodeToByteArray(),
            )
            else -> null
        }
    }

    /** The Authorization header for a URL on our server, else null. */
    fun authFor(url: String): String? {
        val b = base
        if (b.isEmpty() || !url.startsWith(b, ignoreCase = true)) return null
        // Must end at a boundary — `base` "…:3000" must not bless ":30000/"
        if (url.length != b.length && url[b.length] !in "/?") return null
        return auth
    }

    private fun headers(): Map<String, String> =
        buildMap {
            put("Accept", "application/json")
            auth?.let { put("Authorization", it) }
        }

    private suspend fun fetchVideo(url: String): String {
        // A couple of quick retries ride out 502–504 answers
        var last: Exception? = null
        for (delayMs in listOf(0L, 1500L, 3000L)) {
            if (delayMs > 0) delay(delayMs)
            try {
                return Net.get(url, headers())
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpError) {
                if (e.code !in 502..504) throw e
                last = e
            } catch (e: Exception) {
                last = e
            }
        }
        throw last ?: Exception("no answer")
    }

    /** A Stream built from one API call to the server. */
    suspend fun stream(id: String): Stream {
        val s = base.ifEmpty { throw YtError("No server") }
        val body = try {
            fetchVideo("$s/api/v1/videos/$id")
        } catch (e: HttpError) {
            throw YtError(
                serverError(e.code),
                if (e.code == 404) YtError.Kind.UNAVAILABLE else YtError.Kind.NETWORK,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw YtError("The server didn't answer", YtError.Kind.NETWORK)
        }
        val d = runCatching { parse(body) }.getOrNull()
            ?: throw YtError("The server sent something unreadable", YtError.Kind.NETWORK)

        // The server's own error message
        d.at("error").str?.let { throw YtError(it, YtError.Kind.UNAVAILABLE) }

        val live = d.at("liveNow").bool
        val hls = d.at("hlsUrl").str?.let { local(s, it) }

        val formats = d.at("adaptiveFormats").arr.mapNotNull { format(s, it) }
            .filterNot { it.drc }
        if (formats.isEmpty() && hls == null)
            throw YtError("No playable streams", YtError.Kind.UNAVAILABLE)

        // Every googlevideo URL carries its expiry as a param
        val expires = formats.firstNotNullOfOrNull {
            Regex("[?&]expire=(\\d+)").find(it.url)?.groupValues?.get(1)?.toLongOrNull()
        } ?: (Sys.nowMs() / 1_000 + 5 * 3_600)

        return Stream(
            id = id,
            title = d.at("title").str ?: "",
            author = d.at("author").str ?: "",
            channelId = d.at("authorId").str ?: "",
            lengthSec = d.at("lengthSeconds").int ?: 0,
            views = d.at("viewCount").long ?: 0,
            description = d.at("description").str ?: "",
            keywords = d.at("keywords").arr.mapNotNull { it.str },
            live = live,
            hls = hls,
            video = formats.filter { it.isVideo },
            audio = originalFirst(formats.filterNot { it.isVideo }),
            captions = d.at("captions").arr.mapNotNull { track ->
                val url = track.at("url").str ?: return@mapNotNull null
                val label = track.at("label").str ?: ""
                Caption(
                    lang = track.at("language_code").str
                        ?: track.at("languageCode").str ?: "",
                    name = label,
                    url = captions(s, url),
                    auto = label.contains("auto-generated", ignoreCase = true),
                )
            },
            expiresAt = expires,
            client = "server",
        )
    }

    /** Same as [stream], with the server's HLS manifest for a video that isn't
     *  live; throws when the server has none. */
    suspend fun streamHls(id: String): Stream {
        val got = stream(id)
        if (got.live) return got
        val s = base
        val url = s + "" + id + ""
        // Any failure counts as no manifest
        val reachable = runCatching { Net.get(url, headers()).startsWith("") }
            .getOrDefault(false)
        if (!reachable) throw YtError(
            "The server has no HLS for this video",
            YtError.Kind.NETWORK,
        )
        return got.copy(hls = url)
    }

    /** The header that authorizes a request to [url], or null off our host. */
    fun headersFor(url: String): Map<String, String>? =
        authFor(url)?.let { mapOf("Authorization" to it) }

    private fun serverError(code: Int): String = when (code) {
        401, 403 -> "The server didn't accept the login (Settings → Server)"
        404 -> "This video is unavailable"
        429 -> "The server says too many requests. Try again in a little while"
        503 -> "The server is busy right now. Try again in a few minutes"
        else -> "The server answered HTTP $code"
    }

    /** A caption URL rebased onto our server; the API's caption routes go
     *  through `/companion`. */
    private fun captions(b: String, url: String): String {
        val path = url.replace(Regex("^https?://[^/]+"), "")
        return b + when {
            path.startsWith("/api/v1/captions/") -> "/companion" + path
            else -> path
        }
    }

    /**
     * The URL of [c] translated to [to] on our server; [c]'s own URL when there
     * is nothing to translate, null for a caption that isn't on our server.
     */
    fun captionUrl(c: Caption, to: String?): String? {
        val b = base
        if (b.isEmpty() || !c.url.startsWith("$b/")) return null
        if (to == null || to == c.lang.substringBefore('-')) return c.url
        val id = Regex("/captions/([A-Za-z0-9_-]{11})").find(c.url)?.groupValues?.get(1)
            ?: return c.url
        return b + "/api/p/sub/" + id + "?tlang=" + to
    }

    /** The same path on our server. */
    private fun local(b: String, url: String): String =
        b + url.replace(Regex("^https?://[^/]+"), "")

    private fun proxied(b: String, url: String): String = when {
        // Path-only — already local
        url.startsWith("/") -> b + url
        url.substringAfter("://").substringBefore('/').endsWith(".googlevideo.com") -> {
            val q = url.substringAfter('?', "")
            val host = url.substringAfter("://").substringBefore('/')
            "$b/companion/videoplayback?$q&host=$host"
        }
        else -> local(b, url)
    }

    private fun range(d: String?) = d?.let {
        val (start, end) = it.split('-').takeIf { parts -> parts.size == 2 }
            ?: return@let null
        val s = start.toLongOrNull() ?: return@let null
        val e = end.toLongOrNull() ?: return@let null
        s..e
    }

    /** "xtags" lives in the adaptive URL's query. */
    private fun xtags(url: String): Map<String, String> =
        url.substringAfter("xtags=", "").substringBefore('&')
            .replace("%3D", "=", ignoreCase = true).replace("%3A", ":", ignoreCase = true).split(':')
            .mapNotNull { kv -> kv.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }
            .toMap()

    private fun format(b: String, f: JsonElement): Format? {
        val url = f.at("url").str ?: return null
        val type = f.at("type").str ?: return null
        val mime = type.substringBefore(';').trim()
        val wh = f.at("size").str?.split('x')
        // Which track an audio format belongs to comes out of the URL's xtags
        val xt = if (mime.startsWith("audio")) xtags(url) else emptyMap()
        val lang = xt["lang"]
        val isOriginal = xt["acont"] == "original"
        return Format(
            itag = f.at("itag").int ?: 0,
            url = proxied(b, url),
            mime = mime,
            codecs = type.substringAfter("codecs=\"", "").substringBefore('"'),
            width = wh?.getOrNull(0)?.toIntOrNull() ?: 0,
            height = wh?.getOrNull(1)?.toIntOrNull() ?: 0,
            fps = f.at("fps").int ?: 0,
            bitrate = f.at("bitrate").int ?: 0,
            contentLength = f.at("clen").long ?: 0,
            initRange = range(f.at("init").str),
            indexRange = range(f.at("index").str),
            qualityLabel = f.at("qualityLabel").str ?: "",
            sampleRate = f.at("audioSampleRate").int ?: 0,
            channels = f.at("audioChannels").int ?: 2,
            audioTrack = f.at("audioTrack.id").str ?: lang?.let { "$it.${if (isOriginal) 4 else 3}" },
            audioTrackName = f.at("audioTrack.displayName").str
                ?: lang?.let { Sys.languageName(it, L.lang) +
                    if (isOriginal) " " + tr("(original)") else "" },
            audioDefault = f.at("audioTrack.isDefault").str?.let { it == "true" } ?: true,
            drc = xt.containsKey("drc"),
        )
    }
}
