// Starts the stand-ins for every outside server on loopback: one HTTP server for the outside hosts
// (the app's Net rewrites their requests here and names the host in X-Stub-Host), one for the
// user's own server (reached directly at Settings.server) and the https access panel.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object Stubs {
    /** Where the stubs' files live (catalogue media, GitHub files). */
    val dir = File(System.getProperty("daldeno.stubs.dir") ?: "stubs")

    /** Base of the user's own server stand-in, e.g. for Settings.server; "" before start(). */
    val server: String get() = System.getProperty("daldeno.stub.server") ?: ""

    /** https base of the access panel stand-in (it always refuses); "" before start(). */
    val panel: String get() = System.getProperty("daldeno.stub.panel") ?: ""

    /** Account the own-server stand-in accepts with Basic auth. */
    const val USER = "demo"
    const val PASS = "demo"

    /**
     * Starts everything once per JVM (the property survives Robolectric's class loaders) and
     * returns the base that the outside hosts map to.
     */
    @Synchronized fun start(): String {
        System.getProperty("daldeno.stub")?.let { return it }
        val outside = listen(::outside)
        System.setProperty("daldeno.stub.server", "http://127.0.0.1:" + listen(OwnServer::route).address.port)
        System.setProperty("daldeno.stub.panel", Panel.start() + "/panel")
        val base = "http://127.0.0.1:" + outside.address.port
        System.setProperty("daldeno.stub", base)
        return base
    }

    private fun listen(route: (Req) -> Res): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
            it.createContext("/") { ex -> answer(ex, route) }
            it.executor = pool
            it.start()
        }

    val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub").apply { isDaemon = true } }

    /**
     * Network gone: while on, every stub answers 503. Kept in a system property, since the servers
     * run their handlers in the class loader that started them, not necessarily the caller's.
     */
    fun down(on: Boolean) { if (on) System.setProperty("daldeno.stub.down", "1") else System.clearProperty("daldeno.stub.down") }

    fun answer(ex: HttpExchange, route: (Req) -> Res) {
        try {
            val res = if (System.getProperty("daldeno.stub.down") != null) text("down", code = 503)
                else try { route(Req(ex)) } catch (e: Exception) { json(o("error" to e.toString()), 500) }
            res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.add("Content-Type", res.type)
            if (ex.requestMethod == "HEAD") {
                ex.responseHeaders.add("Content-Length", res.body.size.toString())
                ex.sendResponseHeaders(res.code, -1)
            } else {
                ex.sendResponseHeaders(res.code, if (res.body.isEmpty()) -1 else res.body.size.toLong())
                ex.responseBody.write(res.body)
            }
        } finally {
            ex.close()
        }
    }

    /** The outside hosts, told apart by X-Stub-Host and path. */
    private fun outside(r: Req): Res = when {
        r.path.startsWith("/youtubei/v1/") -> YouTubeStub.api(r.path.removePrefix("/youtubei/v1/"), r)
        r.path == "/api/timedtext" -> Catalog.vtt(r.q("v"), r.q("lang"), r.q("tlang"))?.let { text(it, "text/vtt") } ?: notFound
        r.path == "/videoplayback" -> Media.serve(r)
        Regex("ytimg|ggpht|googleusercontent").containsMatchIn(r.host) -> Media.image(r.path)
        r.path.startsWith("/api/skipSegments/") -> SponsorBlockStub.segments(r)
        r.path == "/votes" -> DislikesStub.votes(r.q("videoId"))
        r.host == "lrclib.net" -> LrcLibStub.get(r)
        r.host.endsWith("github.com") || r.host.endsWith("githubusercontent.com") -> GitHubStub.serve(r)
        r.host.startsWith("panel.") -> Panel.refuse(r)
        else -> notFound
    }
}

/** Starts the stubs and prints the bases; keeps running until killed. */
fun main() {
    println(Stubs.start())
    println("server " + Stubs.server + " (user ${Stubs.USER}, password ${Stubs.PASS})")
    println("panel " + Stubs.panel)
    Thread.sleep(Long.MAX_VALUE)
}

class Req(ex: HttpExchange) {
    val method: String = ex.requestMethod
    val host = (ex.requestHeaders.getFirst("X-Stub-Host") ?: "").lowercase()
    val path: String = ex.requestURI.path
    val headers = ex.requestHeaders
    val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        dec(it.substringBefore('=')) to dec(it.substringAfter('=', ""))
    }
    val body = ex.requestBody.readBytes().decodeToString()
    val json: JsonObject by lazy { runCatching { Json.parseToJsonElement(body) as JsonObject }.getOrElse { JsonObject(emptyMap()) } }

    fun q(k: String) = query[k]
    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
}

class Res(val code: Int, val body: ByteArray, val type: String = "application/json", val headers: Map<String, String> = emptyMap())

fun json(v: Any?, code: Int = 200) = Res(code, js(v).toString().encodeToByteArray())
fun text(s: String, type: String = "text/plain", code: Int = 200) = Res(code, s.encodeToByteArray(), "$type; charset=utf-8")
val notFound get() = json(o("error" to "not found"), 404)

/** [data] whole, or the part a Range header or a googlevideo `range` query asks for, at most [max] bytes of it. */
fun ranged(r: Req, data: ByteArray, type: String, max: Int = Int.MAX_VALUE): Res {
    val header = r.headers.getFirst("Range")
    val spec = header?.removePrefix("bytes=") ?: r.q("range") ?: return Res(200, data, type, mapOf("Accept-Ranges" to "bytes"))
    val a = spec.substringBefore('-').toLongOrNull()
    val b = spec.substringAfter('-').toLongOrNull()
    val s = a ?: (data.size - (b ?: 0)).coerceAtLeast(0)
    val e = (if (a == null) data.size - 1L else b ?: (data.size - 1L)).coerceAtMost(data.size - 1L).coerceAtMost(s + max - 1)
    if (s > e) return Res(416, ByteArray(0), type, mapOf("Content-Range" to "bytes */${data.size}"))
    val part = data.copyOfRange(s.toInt(), e.toInt() + 1)
    return if (header == null) Res(200, part, type)
    else Res(206, part, type, mapOf("Content-Range" to "bytes $s-$e/${data.size}", "Accept-Ranges" to "bytes"))
}

/** Any value as JSON: maps, lists, strings, numbers, booleans; nulls stay null. */
fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map(::js))
    else -> JsonPrimitive(v.toString())
}

/** A JSON object; pairs whose value is null are left out. */
fun o(vararg p: Pair<String, Any?>) = JsonObject(p.filter { it.second != null }.associate { it.first to js(it.second) })

fun JsonElement?.s(k: String): String? = ((this as? JsonObject)?.get(k) as? JsonPrimitive)?.contentOrNull
fun JsonElement?.el(k: String): JsonElement? = (this as? JsonObject)?.get(k)
