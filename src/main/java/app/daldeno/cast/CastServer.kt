package app.daldeno.cast

import app.daldeno.engine.Net
import okhttp3.Request
import okhttp3.Response
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Small LAN HTTP server the cast receiver reads media from: it serves local
 * files, in-memory text, HLS playlists and proxied remote URLs, with Range
 * support. Every connection is handled on its own thread.
 */
object CastServer {

    /** Base URL the receiver can reach, set by [base]; null before that. */
    @Volatile
    var currentBase: String? = null

    /** Either a [url] to serve (file:, playlist or remote) or in-memory
     *  [text] served as [type]. */
    private class Item(
        val url: String? = null,
        val text: String? = null,
        val type: String = "application/octet-stream",
    )

    private val items = ConcurrentHashMap<String, Item>()
    @Volatile private var server: ServerSocket? = null

    /** Chunk size for remote pass-through Range requests. */
    private const val CHUNK = 10L * 1024 * 1024

    /** This phone's LAN address on the route to [device] (a cast
     *  receiver), with the server's port. */
    fun base(device: String): String {
        val ip = DatagramSocket().use {
            it.connect(InetAddress.getByName(device), 8009)
            it.localAddress.hostAddress
        }
        val b = "http://$ip:${port()}"
        currentBase = b
        return b
    }

    /** Register a remote URL; returns a same-host URL the receiver can
     *  fetch. [base] is a [base] result. */
    fun proxy(base: String, url: String): String {
        val key = key(url)
        items[key] = Item(url)
        return "$base/$key"
    }

    /** Serve in-memory text (e.g. subtitles) under a URL ending in [ext]. */
    fun text(base: String, text: String, type: String, ext: String): String {
        val key = key(text)
        items[key] = Item(text = text, type = type)
        return "$base/$key.$ext"
    }

    fun forget() { items.clear() }

    private fun key(s: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("daldeno-cast:$s".toByteArray())
            .take(12).joinToString("") { "%02x".format(it) }

    @Synchronized
    private fun port(): Int {
        server?.let { if (!it.isClosed) return it.localPort }
        val ss = ServerSocket(0, 64)
        server = ss
        thread(isDaemon = true, name = "cast-server") {
            while (!ss.isClosed) {
                val sock = try { ss.accept() } catch (_: IOException) { break }
                thread(isDaemon = true, name = "cast-serve") { serve(sock) }
            }
        }
        return ss.localPort
    }

    private fun serve(c: Socket) {
        try {
            c.use {
                it.soTimeout = 30_000
                it.tcpNoDelay = true
                val inp = BufferedInputStream(it.getInputStream())
                val req = line(inp) ?: return
                val parts = req.split(' ')
                if (parts.size < 2) return
                val method = parts[0].uppercase()
                val path = parts[1].substringBefore('?')
                val headers = HashMap<String, String>()
                while (true) {
                    val l = line(inp) ?: return
                    if (l.isEmpty()) break
                    val i = l.indexOf(':')
                    if (i > 0) headers[l.substring(0, i).trim().lowercase()] = l.substring(i + 1).trim()
                }
                val out = it.getOutputStream().let { o ->
                    (o as? BufferedOutputStream) ?: BufferedOutputStream(o, 64 * 1024)
                }
                handle(method, path, headers, out)
                out.flush()
            }
        } catch (_: IOException) {
            // Client went away or timed out; nothing left to answer.
        }
    }

    private fun line(inp: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = inp.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(b.toChar())
            if (sb.length > 16384) return null
        }
    }

    private fun head(out: OutputStream, code: Int, headers: List<Pair<String, String>>,
                     extra: Map<String, String> = emptyMap()) {
        val reason = when (code) {
            200 -> "OK"; 204 -> "No Content"; 206 -> "Partial Content"
            404 -> "Not Found"; 416 -> "Range Not Satisfiable"
            else -> "Error"
        }
        val sb = StringBuilder("HTTP/1.1 $code $reason\r\n")
        sb.append("Access-Control-Allow-Origin: *\r\n")
        sb.append("Access-Control-Expose-Headers: Content-Length, Content-Range, Accept-Ranges, Content-Type\r\n")
        sb.append("Connection: close\r\n")
        for ((k, v) in headers) sb.append("$k: $v\r\n")
        for ((k, v) in extra) sb.append("$k: $v\r\n")
        sb.append("\r\n")
        out.write(sb.toString().toByteArray())
    }

    private fun handle(method: String, path: String, h: Map<String, String>, out: OutputStream) {
        if (method == "OPTIONS") {
            head(out, 204, listOf(
                "Access-Control-Allow-Methods" to "GET, HEAD, OPTIONS",
                "Access-Control-Allow-Headers" to (h["access-control-request-headers"]
                    ?: "Range, Content-Type"),
                "Access-Control-Max-Age" to "86400",
                "Content-Length" to "0"))
            return
        }
        val key = path.substringAfterLast('/').substringBefore('.')
        val item = items[key]
        if (item == null || (method != "GET" && method != "HEAD")) {
            head(out, 404, listOf("Content-Length" to "0"))
            return
        }
        val isHead = method == "HEAD"
        if (item.text != null) {
            val bytes = item.text.toByteArray()
            head(out, 200, listOf(
                "Content-Type" to item.type,
                "Content-Length" to bytes.size.toString(),
                "Cache-Control" to "no-cache"))
            if (!isHead) out.write(bytes)
            return
        }
        val url = item.url!!
        if (url.startsWith("file:")) {
            file(File(URI(url)), h["range"], isHead, out)
            return
        }
        if (isPlaylist(url)) {
            playlist(url, isHead, out)
            return
        }
        remote(url, h["range"], isHead, out)
    }

    private fun range(r: String?): Pair<Long, Long?>? {
        if (r == null) return null
        val spec = r.removePrefix("bytes=").substringBefore(',').trim()
        val s = spec.substringBefore('-').toLongOrNull() ?: return null
        val e = spec.substringAfter('-', "").toLongOrNull()
        return s to e
    }

    private fun typeOf(name: String): String =
        when (name.substringAfterLast('.', "").lowercase()) {
            "mp4", "m4v" -> "video/mp4"; "m4a" -> "audio/mp4"
            "webm" -> "video/webm"; "weba" -> "audio/webm"
            "jpg", "jpeg" -> "image/jpeg"; "webp" -> "image/webp"
            "vtt" -> "text/vtt"
            else -> "application/octet-stream" }

    // ---- local files ----

    private fun file(f: File, rangeHeader: String?, headOnly: Boolean, out: OutputStream) {
        if (!f.isFile) {
            head(out, 404, listOf("Content-Length" to "0"))
            return
        }
        val length = f.length()
        val req = range(rangeHeader)
        val start = req?.first ?: 0L
        if (start >= length && length > 0) {
            head(out, 416, listOf(
                "Content-Range" to "bytes */$length",
                "Content-Length" to "0"))
            return
        }
        val end = minOf(req?.second ?: (length - 1), length - 1)
        var remaining = end - start + 1
        val headers = mutableListOf(
            "Content-Type" to typeOf(f.name),
            "Accept-Ranges" to "bytes",
            "Content-Length" to remaining.toString())
        if (req != null) headers += "Content-Range" to "bytes $start-$end/$length"
        head(out, if (req != null) 206 else 200, headers)
        if (headOnly) return
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(256 * 1024)
            while (remaining > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                if (n < 0) break
                out.write(buf, 0, n)
                remaining -= n
            }
        }
    }

    // ---- remote proxy (pass-through) ----

    /** GET of one byte range with a bounded retry. */
    private fun fetch(url: String, from: Long, to: Long): Response {
        var last: IOException? = null
        repeat(3) {
            try {
                val resp = Net.client.newCall(
                    Request.Builder().url(url)
                        .header("Range", "bytes=$from-$to").build()
                ).execute()
                if (resp.code == 206 || resp.code == 200) return resp
                resp.close()
                last = IOException("HTTP ${resp.code}")
                // 4xx is final; other failures are retried.
                if (resp.code in 400..499) throw last
            } catch (e: IOException) {
                last = e; if (e.message?.startsWith("HTTP 4") == true) throw e
            }
        }
        throw last ?: IOException("fetch failed")
    }

    /**
     * Pass-through in caller-bounded ≤[CHUNK] Range requests:
     *  - open: length from the first response (Content-Length on 200,
     *    Content-Range total on 206), unknown → no Content-Length;
     *  - seek: rebuild the Range from the client's request;
     *  - when a chunk ends, request the remainder from the next byte and
     *    keep streaming the same client response.
     */
    private fun remote(url: String, rangeHeader: String?, isHead: Boolean, out: OutputStream) {
        val req = range(rangeHeader)
        val start = req?.first ?: 0L
        val firstEnd = req?.second?.let { minOf(it, start + CHUNK - 1) } ?: (start + CHUNK - 1)
        var resp = try { fetch(url, start, firstEnd) } catch (e: IOException) {
            head(out, if (e.message == "HTTP 416") 416 else 404,
                listOf("Content-Length" to "0")); return
        }

        val isFull = resp.code == 200
        val total = when {
            isFull -> resp.body?.contentLength()?.takeIf { it >= 0 }
            else -> resp.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
        }
        // Cap the stream at the client's END range so we stop fetching
        // there instead of chunking the rest of the file.
        val end = req?.second?.let { minOf(it, (total ?: Long.MAX_VALUE) - 1) }
            ?: ((total ?: Long.MAX_VALUE) - 1)
        val ct = resp.header("Content-Type") ?: "application/octet-stream"
        val headers = mutableListOf("Content-Type" to ct, "Accept-Ranges" to "bytes")
        if (total != null) headers += "Content-Length" to (end - start + 1).toString()
        if (req != null && total != null) headers += "Content-Range" to "bytes $start-$end/$total"
        head(out, if (req != null && total != null) 206 else 200, headers)
        if (isHead) { resp.close(); return }

        val buf = ByteArray(256 * 1024)
        var pos = start
        while (true) {
            resp.use {
                val input = it.body!!.byteStream()
                // A 200 ignored the Range, so skip to where the client asked.
                if (isFull && start > 0) input.skipNBytesCompat(start)
                while (pos <= end) {
                    val want = minOf(buf.size.toLong(), end - pos + 1).toInt()
                    val n = input.read(buf, 0, want)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    pos += n
                }
            }
            if (isFull || pos > end || total == null) return
            resp = fetch(url, pos, minOf(pos + CHUNK - 1, end))
        }
    }

    /** Skips [n0] bytes, falling back to read() when skip makes no progress. */
    private fun InputStream.skipNBytesCompat(n0: Long) {
        var n = n0
        while (n > 0) {
            val s = skip(n)
            if (s > 0) { n -= s; continue }
            if (read() < 0) return
            n -= 1
        }
    }

    // ---- HLS playlists ----

    private fun isPlaylist(url: String): Boolean =
        url.contains(".m3u8") || url.contains("/hls_playlist/") || url.contains("/hls_variant/")

    /** Fetches a playlist and rewrites every segment and URI="..." entry
     *  but a file: one to go through this server. */
    private fun playlist(url: String, headOnly: Boolean, out: OutputStream) {
        val text = try {
            Net.client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                resp.body?.string() ?: ""
            }
        } catch (_: IOException) {
            head(out, 404, listOf("Content-Length" to "0"))
            return
        }
        val base = currentBase ?: run {
            head(out, 404, listOf("Content-Length" to "0"))
            return
        }
        val uri = URI(url)
        // A file: entry stays as it is: of this device's files, only those the app registers are served.
        fun entry(s: String) = uri.resolve(s).toString().let { if (it.startsWith("file:")) it else proxy(base, it) }
        val bytes = text.lineSequence().joinToString("\n") { l ->
            when {
                l.isBlank() -> l
                l.startsWith("#") -> Regex("URI=\"([^\"]+)\"").replace(l) { m ->
                    "URI=\"" + entry(m.groupValues[1]) + "\""
                }
                else -> entry(l.trim())
            }
        }.toByteArray()
        head(out, 200, listOf(
            "Content-Type" to "application/vnd.apple.mpegurl",
            "Content-Length" to bytes.size.toString(),
            "Cache-Control" to "no-cache"))
        if (!headOnly) out.write(bytes)
    }

}
