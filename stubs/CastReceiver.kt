// Stands in for a Cast device (a Chromecast or a TV with Cast built in) running the Default Media
// Receiver. It is not rebuilt: a plain receiver on loopback that speaks CastV2 framing (4-byte
// length + protobuf CastMessage with a JSON payload) over TLS with a self-signed certificate made
// by keytool at start. It answers connection, heartbeat, receiver LAUNCH/GET_STATUS/SET_VOLUME/STOP
// and media LOAD/PLAY/PAUSE/SEEK/SET_PLAYBACK_RATE/EDIT_TRACKS_INFO/GET_STATUS/STOP, with
// RECEIVER_STATUS and MEDIA_STATUS computed from what it was sent, and on LOAD it fetches the
// content (and the first media URL a DASH/HLS manifest names) from where it was told: the app's
// CastServer. Found through CastMdns.
package stubs

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Replies only to the message just received: each connection thread decodes CastFrame messages,
 * records them in got, and answer builds replies under the object lock from the session, volume
 * and media fields, with the position projected from the wall clock. LOAD succeeds only when fetch
 * can read the content URL (and a manifest's first media URL); nothing is decoded or played.
 * Unlike a real Cast device, it never sends a status of its own accord, so an item that reaches
 * its end shows IDLE/FINISHED only when a sender next asks.
 */
class CastReceiver(val name: String = "Stand-in TV", val model: String = "Stand-in Receiver") {
    val id: String = UUID.randomUUID().toString().replace("-", "")

    /** One message the receiver got: namespace, sender, destination and its JSON payload. */
    class Got(val ns: String, val from: String, val to: String, val json: JsonObject)
    /** One fetch made for a LOAD: the URL, the HTTP status (-1 when unreachable) and the bytes read. */
    class Fetch(val url: String, val code: Int, val bytes: Int)

    val got = CopyOnWriteArrayList<Got>()
    val fetched = CopyOnWriteArrayList<Fetch>()

    // Receiver and media state, guarded by `this`.
    private var session: String? = null
    private var transport: String? = null
    var level = 1.0; private set
    var muted = false; private set
    private var mediaId = 0
    private var media: JsonObject? = null
    var playerState = "IDLE"; private set
    private var idleReason: String? = null
    private var rate = 1.0
    private var at = 0.0                      // position in seconds at `since`
    private var since = System.currentTimeMillis()
    private var tracks: JsonArray = JsonArray(emptyList())

    private val server = run {
        val pw = "stubpass".toCharArray()
        val keys = File(kotlin.io.path.createTempDirectory("daldeno-cast").toFile(), "cast.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "cast", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=$id", "-validity", "30", "-storetype", "PKCS12", "-keystore", keys.path,
            "-storepass", String(pw), "-keypass", String(pw)).redirectErrorStream(true).start()
        check(p.waitFor() == 0) { "keytool: " + p.inputStream.readBytes().decodeToString() }
        val ks = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, pw) } }
        SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }.keyManagers, null, null)
        }.serverSocketFactory.createServerSocket(0, 16, InetAddress.getLoopbackAddress())
    }

    /** The TLS port the device listens on (what mDNS announces). */
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "cast-stub") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "cast-stub-conn") { serve(s) }
            }
        }
    }

    /** The messages of [type] received so far, oldest first. */
    fun got(type: String): List<JsonObject> = got.map { it.json }.filter { it.str("type") == type }

    /** Where the current item stands, in seconds. */
    @Synchronized fun position(): Double {
        if (playerState != "PLAYING") return at
        val p = at + (System.currentTimeMillis() - since) / 1000.0 * rate
        val d = media?.get("duration")?.jsonPrimitive?.doubleOrNull
        if (d != null && d > 0 && p >= d) { at = d; playerState = "IDLE"; idleReason = "FINISHED"; return d }
        return p
    }

    private fun serve(s: Socket) = s.use {
        val inp = DataInputStream(s.getInputStream().buffered())
        val out = DataOutputStream(s.getOutputStream().buffered())
        try {
            while (true) {
                val len = inp.readInt()
                if (len <= 0 || len > 4_194_304) return
                val m = CastFrame.decode(ByteArray(len).also { inp.readFully(it) })
                val json = runCatching { Json.parseToJsonElement(m.payload) as JsonObject }.getOrNull() ?: continue
                got += Got(m.ns, m.source, m.dest, json)
                for (reply in answer(m.ns, m.dest, json)) {
                    val b = CastFrame(m.dest, m.source, m.ns, reply.toString()).encode()
                    synchronized(out) { out.writeInt(b.size); out.write(b); out.flush() }
                }
            }
        } catch (_: Exception) {
            // the sender closed the connection
        }
    }

    /** The replies to one message; empty when none is due. */
    @Synchronized private fun answer(ns: String, dest: String, m: JsonObject): List<JsonObject> {
        val type = m.str("type")
        val rid = m["requestId"]?.jsonPrimitive?.intOrNull ?: 0
        // Any namespace not listed below gets no reply, including device authentication
        // challenges, which a real Cast device answers.
        return when (ns) {
            // Only answers PINGs. Unlike a real device, which sends PINGs itself and closes a
            // connection that stops answering, it sends none and keeps a silent connection open.
            HEARTBEAT -> if (type == "PING") listOf(o("type" to "PONG")) else emptyList()
            RECEIVER -> when (type) {
                "LAUNCH" -> {
                    // Only the Default Media Receiver can be launched here; any other app ID fails
                    // with NOT_FOUND, whereas a real device launches any receiver app it can run.
                    if (m.str("appId") != APP) return listOf(o("type" to "LAUNCH_ERROR", "requestId" to rid, "reason" to "NOT_FOUND"))
                    if (session == null) { session = UUID.randomUUID().toString(); transport = "web-" + (1000..9999).random() }
                    listOf(receiverStatus(rid))
                }
                "GET_STATUS" -> listOf(receiverStatus(rid))
                "SET_VOLUME" -> {
                    val v = m["volume"] as? JsonObject
                    v?.get("level")?.jsonPrimitive?.doubleOrNull?.let { level = it.coerceIn(0.0, 1.0) }
                    v?.get("muted")?.jsonPrimitive?.booleanOrNull?.let { muted = it }
                    listOf(receiverStatus(rid))
                }
                "STOP" -> {
                    if (m.str("sessionId") == session) { session = null; transport = null; media = null; playerState = "IDLE" }
                    listOf(receiverStatus(rid))
                }
                else -> listOf(o("type" to "INVALID_REQUEST", "requestId" to rid, "reason" to "INVALID_COMMAND"))
            }
            MEDIA -> if (dest != transport) emptyList() else media(type, rid, m)
            else -> emptyList()    // connection: CONNECT and CLOSE need no answer
        }
    }

    private fun media(type: String?, rid: Int, m: JsonObject): List<JsonObject> {
        if (type == "LOAD") {
            val item = m["media"] as? JsonObject ?: return listOf(o("type" to "LOAD_FAILED", "requestId" to rid))
            if (!fetch(item.str("contentId") ?: "")) return listOf(o("type" to "LOAD_FAILED", "requestId" to rid))
            media = item
            mediaId++
            at = m["currentTime"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            since = System.currentTimeMillis()
            playerState = if (m["autoplay"]?.jsonPrimitive?.booleanOrNull != false) "PLAYING" else "PAUSED"
            idleReason = null
            tracks = m["activeTrackIds"] as? JsonArray ?: JsonArray(emptyList())
            return listOf(mediaStatus(rid))
        }
        if (type != "GET_STATUS" && m["mediaSessionId"]?.jsonPrimitive?.intOrNull != mediaId)
            return listOf(o("type" to "INVALID_REQUEST", "requestId" to rid, "reason" to "INVALID_MEDIA_SESSION_ID"))
        val now = position()
        when (type) {
            "PLAY" -> if (media != null) { at = now; since = System.currentTimeMillis(); playerState = "PLAYING"; idleReason = null }
            "PAUSE" -> if (playerState == "PLAYING") { at = now; playerState = "PAUSED" }
            "SEEK" -> {
                at = m["currentTime"]?.jsonPrimitive?.doubleOrNull ?: now
                since = System.currentTimeMillis()
                when (m.str("resumeState")) { "PLAYBACK_START" -> playerState = "PLAYING"; "PLAYBACK_PAUSE" -> playerState = "PAUSED" }
                if (playerState == "IDLE" && media != null) playerState = "PAUSED"
            }
            "SET_PLAYBACK_RATE" -> { at = now; since = System.currentTimeMillis(); rate = m["playbackRate"]?.jsonPrimitive?.doubleOrNull ?: rate }
            "EDIT_TRACKS_INFO" -> tracks = m["activeTrackIds"] as? JsonArray ?: tracks
            "STOP" -> { at = now; playerState = "IDLE"; idleReason = "CANCELLED"; media = null }
            "GET_STATUS" -> {}
            else -> return listOf(o("type" to "INVALID_REQUEST", "requestId" to rid, "reason" to "INVALID_COMMAND"))
        }
        return listOf(mediaStatus(rid))
    }

    private fun receiverStatus(rid: Int) = o("type" to "RECEIVER_STATUS", "requestId" to rid, "status" to o(
        "applications" to listOfNotNull(session?.let {
            o("appId" to APP, "displayName" to "Default Media Receiver", "sessionId" to it, "transportId" to transport,
                "namespaces" to listOf(o("name" to MEDIA)))
        }),
        "volume" to o("level" to level, "muted" to muted),
    ))

    /**
     * The status list always holds one entry, even with nothing loaded (mediaSessionId 0, media
     * null), where a real receiver answers GET_STATUS with an empty status list.
     */
    private fun mediaStatus(rid: Int) = o("type" to "MEDIA_STATUS", "requestId" to rid, "status" to listOf(o(
        "mediaSessionId" to mediaId, "playerState" to playerState, "idleReason" to idleReason,
        "currentTime" to position(), "playbackRate" to rate, "activeTrackIds" to tracks, "media" to media,
        "volume" to o("level" to level, "muted" to muted),
    )))

    /** Fetches [url] and, for a DASH or HLS manifest, the first kilobyte of the first media URL in it. */
    private fun fetch(url: String): Boolean {
        val text = get(url, null) ?: return false
        val first = Regex("<BaseURL>([^<]+)</BaseURL>").find(text)?.groupValues?.get(1)?.replace("&amp;", "&")
            ?: text.lineSequence().firstOrNull { text.startsWith("#EXTM3U") && it.isNotBlank() && !it.startsWith("#") }
            ?: return true
        return get(URL(URL(url), first).toString(), "bytes=0-1023") != null
    }

    /** GETs [url] (text kept only when short); null unless it answered 200 or 206. */
    private fun get(url: String, range: String?): String? {
        val c = runCatching { URL(url).openConnection() as HttpURLConnection }.getOrNull() ?: return null.also { fetched += Fetch(url, -1, 0) }
        return try {
            if (range != null) c.setRequestProperty("Range", range)
            val code = c.responseCode
            val body = if (code in 200..299) c.inputStream.use { it.readBytes() } else ByteArray(0)
            fetched += Fetch(url, code, body.size)
            if (code == 200 || code == 206) (if (body.size < 1_000_000) body.decodeToString() else "") else null
        } catch (_: Exception) {
            fetched += Fetch(url, -1, 0); null
        } finally {
            c.disconnect()
        }
    }

    fun close() { runCatching { server.close() } }

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    companion object {
        const val APP = "CC1AD845"
        const val HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat"
        const val RECEIVER = "urn:x-cast:com.google.cast.receiver"
        const val MEDIA = "urn:x-cast:com.google.cast.media"
    }
}

/**
 * The CastV2 wire message (protobuf CastMessage): 1 protocol_version, 2 source_id,
 * 3 destination_id, 4 namespace, 5 payload_type (0 = STRING), 6 payload_utf8.
 */
class CastFrame(val source: String, val dest: String, val ns: String, val payload: String) {
    fun encode(): ByteArray = ByteArrayOutputStream().apply {
        write(0x08); write(0)
        field(2, source); field(3, dest); field(4, ns)
        write(0x28); write(0)
        field(6, payload)
    }.toByteArray()

    private fun ByteArrayOutputStream.field(n: Int, s: String) {
        val b = s.encodeToByteArray()
        write(n shl 3 or 2)
        var l = b.size
        while (l >= 0x80) { write(l and 0x7F or 0x80); l = l ushr 7 }
        write(l); write(b)
    }

    companion object {
        fun decode(p: ByteArray): CastFrame {
            var i = 0
            fun varint(): Long {
                var r = 0L; var shift = 0
                while (true) {
                    val b = p[i++].toInt()
                    r = r or ((b and 0x7F).toLong() shl shift)
                    if (b and 0x80 == 0) return r
                    shift += 7
                }
            }
            val f = HashMap<Int, String>()
            while (i < p.size) {
                val key = varint().toInt()
                when (key and 7) {
                    0 -> varint()
                    2 -> { val n = varint().toInt(); f[key ushr 3] = p.decodeToString(i, i + n); i += n }
                    1 -> i += 8
                    5 -> i += 4
                    else -> error("bad wire type")
                }
            }
            return CastFrame(f[2] ?: "", f[3] ?: "", f[4] ?: "", f[6] ?: "")
        }
    }
}
