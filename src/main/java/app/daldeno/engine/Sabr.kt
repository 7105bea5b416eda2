/*
 * Serves adaptive formats over a loopback HTTP server, filling a sparse file per format from SABR
 * runs that a SabrHost starts and feeds back through piece and end. A request resolves a Track
 * from the cached player response and widens the current run's window with want. It then blocks in
 * until while pieces arrive and wakes waiters through the track's lock, and copies whatever
 * contiguous bytes are on disk to the socket. Track state (ranges, points, run, fail counts) is
 * guarded by its lock, and a periodic sweep evicts idle or oversized tracks and stale sessions.
 */
package app.daldeno.engine

import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement

/**
 * Local HTTP server that serves adaptive formats through SABR runs, caching
 * each format in a sparse file on disk and answering range requests from it.
 */
object Sabr {
    @Volatile var host: SabrHost? = null
    @Volatile var dir: File? = null
    @Volatile private var server: ServerSocket? = null
    /**
     * Time of the last OK playability status; zero means cold, and warm holds only within 30
     * minutes of it.
     */
    @Volatile var okAt = 0L

    val available: Boolean get() = host != null && dir != null
    val warm: Boolean get() = available && System.currentTimeMillis() - okAt < 30 * 60_000L

    fun hostGone() {
        cool()
        // Ends every run without counting a failure, so tracks are left usable for a later host.
        for (id in runs.keys.toList()) end(id, bad = false, error = null)
        SabrLive.hostGone()
    }

    fun cool() { okAt = 0L }

    // ---- sessions --------------------------------------------------------

    private class Session(val payload: JsonElement, val at: Long)
    /**
     * Player responses per video id, reused for up to 4 hours and capped at about 40 entries.
     */
    private val sessions = ConcurrentHashMap<String, Session>()

    /** The cached player response for a video, or null when SABR can't serve it. */
    suspend fun prepare(id: String): JsonElement? {
        val h = host ?: return null
        if (dir == null) return null
        sessions[id]?.takeIf { System.currentTimeMillis() - it.at < 4 * 3_600_000L }?.let { return it.payload }
        val root = h.prepare(id, InnerTube.hl, InnerTube.gl) ?: return null
        val payload = parse(root)
        /**
         * Only an OK playability status marks the engine warm; other responses are still cached.
         */
        if (at(payload, "playabilityStatus.status").str == "OK") okAt = System.currentTimeMillis()
        sessions[id] = Session(payload, System.currentTimeMillis())
        /**
         * Evicts the single oldest session once the map passes 40, so the size settles at 40.
         */
        if (sessions.size > 40) sessions.minByOrNull { it.value.at }?.let { sessions.remove(it.key) }
        return payload
    }

    fun url(id: String, index: Int) = "http://127.0.0.1:${port()}/sabr?v=" + id + "&i=" + index
    fun captionUrl(id: String, url: String) =
        "http://127.0.0.1:${port()}/api/timedtext?th=1&v=" + id + "&url=" + URLEncoder.encode(url, "UTF-8")

    // ---- host callback ---------------------------------------------------

    /** Handles one piece delivered by the host for a run. */
    fun piece(run: Int, off: Long, init: Boolean, dur: Long, data: ByteArray) {
        // Live runs are offered the piece first; when SabrLive claims it, nothing here is touched.
        if (SabrLive.piece(run, off, init, dur, data)) return
        // A piece for a run no longer mapped, or no longer the track's current run, is answered by
        // stopping that run on the host.
        val t = runs[run] ?: run { host?.stop(run); return }
        synchronized(t.lock) {
            val r = t.run?.takeIf { it.id == run } ?: run { host?.stop(run); return@piece }
            if (init) {
                // headEnd keeps the largest init size seen, and timeOf treats every offset up to
                // it as time 0.
                t.headEnd = maxOf(t.headEnd, data.size.toLong())
                if (t.toc == null) t.toc = SabrIndex.parse(data)
            } else {
                if (dur >= 0) t.points += longArrayOf(off, dur)
                // A run whose first media piece lands past its start is restarted further back.
                if (r.media++ == 0 && off > maxOf(r.at, t.headEnd)) {
                    t.back = if (r.back == 0) 20 else r.back * 3
                    end(t, r)
                    ensure(t, r.at)
                    return
                }
            }
            // Writes at the piece's own offset, so pieces may arrive out of order and leave holes
            // in the sparse file.
            t.channel.write(ByteBuffer.wrap(data), off)
            t.add(off, off + data.size)
            if (!init) {
                // Real media progress clears the backoff and the failure count; init pieces do
                // not.
                r.head = off + data.size
                t.back = 0
                t.fails = 0
            }
            // Wakes readers blocked in until and the copy loop in serveFormat.
            t.lock.notifyAll()
            // Stop the run once enough is on disk ahead of it, or the whole file is.
            if (!init && (t.onDisk(r.head) - r.head > NEAR ||
                    (t.length > 0 && t.onDisk(0) >= t.length))) end(t, r)
        }
    }

    /**
     * Host report that a run finished: a bad or erroring end counts as a failure, the third drops
     * the cached session so the next track lookup needs a fresh prepare, and the sixth marks the
     * track failed and cools the engine.
     */
    fun end(run: Int, bad: Boolean, error: String?) {
        if (SabrLive.end(run, bad, error)) return
        val t = runs.remove(run) ?: return
        synchronized(t.lock) {
            if (t.run?.id == run) t.run = null
            if (bad || error != null) {
                t.fails++
                if (t.fails >= 6) { t.failed = true; cool() }
                if (t.fails == 3) sessions.remove(t.video)
            }
            t.lock.notifyAll()
        }
    }

    // Detaches a run from its track and tells the host to stop it.
    private fun end(t: Track, r: Run) {
        // Identity check so a newer run already installed on the track is left in place.
        if (t.run === r) t.run = null
        runs.remove(r.id)
        host?.stop(r.id)
    }

    // ---- runs ------------------------------------------------------------

    private class Run(val id: Int, val at: Long, @Volatile var head: Long, val back: Int) {
        /**
         * Counts media pieces; only the first is checked for landing past the run's start.
         */
        @Volatile var media = 0
    }
    private val runIds = AtomicInteger(0)
    private val runs = ConcurrentHashMap<Int, Track>()

    /** Starts a run at `at` unless it is on disk or the current run is already working on it. */
    private fun ensure(t: Track, at: Long) {
        // Returns when the offset is already on disk, or when the track has failed.
        if (t.onDisk(at) > 0 || t.failed) return
        val h = host ?: return
        val current = t.run
        // Keeps the current run when it starts at or before `at` and its frontier is less than 6
        // MiB short of it: a run at 0 with head 4 MiB covers a request at 9 MiB, but not one at 11
        // MiB.
        if (current != null && current.at <= at && at - maxOf(current.head, current.at) < NEAR) return
        t.run?.let { end(t, it) } // stale, or behind
        val id = runIds.incrementAndGet()
        t.run = Run(id, at, at, t.back)
        runs[id] = t
        // Converts the byte offset to a start time in ms, pulled back by the backoff and floored
        // at 0.
        h.start(id, t.video, t.index, (t.timeOf(at) - t.back * 1000L).coerceAtLeast(0))
        // Lets the run fetch up to 24 MiB past the further of the wanted offset and the start.
        h.allow(id, maxOf(t.want, at) + AHEAD)
    }

    /** Widen a run's window ahead of the server's read. Caller holds t.lock. */
    private fun want(t: Track, at: Long) {
        // The window moves back at once, but forward only in steps of at least 1 MiB, which limits
        // allow calls from the copy loop.
        if (at < t.want || at - t.want >= 1 shl 20) {
            t.want = at
            t.run?.let { r -> host?.allow(r.id, at + AHEAD) }
        }
    }

    /** Block until `at` is on disk, keeping a run on it. */
    private fun until(t: Track, at: Long) {
        synchronized(t.lock) {
            // Stall detection uses total bytes on disk for the track, not progress at this offset.
            var quiet = System.currentTimeMillis()
            var size = t.size()
            while (t.onDisk(at) == 0L) {
                if (t.failed) throw IOException("SABR failed")
                ensure(t, at)
                // Wakes on each piece or end notification, or after 5 seconds to re-check the run
                // and the stall clock.
                t.lock.wait(5_000)
                val s = t.size()
                if (s != size) { size = s; quiet = System.currentTimeMillis() }
                else if (System.currentTimeMillis() - quiet > 90_000) throw IOException("SABR stalled")
            }
        }
    }

    // ---- tracks ----------------------------------------------------------

    private class Track(
        val video: String,
        val index: Int,
        val length: Long,
        val durationMs: Long,
        val file: File,
    ) {
        /**
         * Sorted, merged half-open [start, end) byte spans present in the file.
         */
        val ranges = ArrayList<LongArray>()
        // (offset, duration ms) per media piece received.
        val points = ArrayList<LongArray>()
        @Volatile var used = System.currentTimeMillis()
        val channel = FileChannel.open(
            file.toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.READ,
            StandardOpenOption.WRITE,
            StandardOpenOption.SPARSE,
        )
        val lock = Object()
        @Volatile var want = 0L
        @Volatile var failed = false
        /**
         * Guarded by lock; reset by media pieces and counted up by end.
         */
        var fails = 0
        var headEnd = 0L

        // Index parsed from the init segment; when present it maps offsets to time.
        @Volatile var toc: SabrIndex? = null
        @Volatile var run: Run? = null
        var back = 0

        fun onDisk(at: Long): Long {
            // Returns the end of the span holding `at`, so a positive result is how far contiguous
            // data reaches; 0 means not on disk.
            for (r in ranges) { if (at < r[0]) return 0; if (at < r[1]) return r[1] }
            return 0
        }

        fun add(a: Long, b: Long) {
            ranges += longArrayOf(a, b)
            if (ranges.size > 1) ranges.sortBy { it[0] }
            val out = ArrayList<LongArray>()
            for (r in ranges) {
                val last = out.lastOrNull()
                // Touching spans merge too: [0,100) plus [100,250) becomes [0,250).
                if (last != null && r[0] <= last[1]) last[1] = maxOf(last[1], r[1]) else out += longArrayOf(r[0], r[1])
            }
            ranges.clear(); ranges += out
        }

        fun size(): Long = synchronized(lock) { ranges.sumOf { it[1] - it[0] } }

        /** Time in ms for byte offset `at`: from the index if known, otherwise
         *  interpolated between the nearest collected points, with the init
         *  segment at 0 and the format's length and duration as the far end,
         *  less two seconds. */
        fun timeOf(at: Long): Long {
            // Example with no index and no points: headEnd 1000, length 101000, duration 100000;
            // offset 51000 gives frac 0.5, so 50000 ms less 2000, which is 48000 ms.
            if (at <= headEnd) return 0
            toc?.let { return it.timeOf(at) }
            var pLo: LongArray? = null
            var pHi: LongArray? = null
            for (p in points) {
                if (p[0] <= at && (pLo == null || p[0] > pLo[0])) pLo = p
                if (p[0] > at && (pHi == null || p[0] < pHi[0])) pHi = p
            }
            val lo = pLo ?: longArrayOf(headEnd, 0)
            val hi = pHi ?: longArrayOf((length.coerceAtLeast(1)), durationMs)
            val frac = (at - lo[0]).toDouble() / (hi[0] - lo[0]).coerceAtLeast(1).toDouble()
            return ((lo[1] + (hi[1] - lo[1]) * frac).toLong() - 2000).coerceAtLeast(0)
        }
    }

    private val tracks = ConcurrentHashMap<String, Track>()

    private fun track(id: String, index: Int): Track? {
        val key = "$id|$index"
        // A failed track is discarded with its file, and the lookup below builds a fresh one.
        tracks[key]?.let { t ->
            if (!t.failed) { t.used = System.currentTimeMillis(); return t }
            tracks.remove(key, t)
            runCatching { t.channel.close() }
            t.file.delete()
        }
        // Tracks can only be built for videos whose player response is still cached.
        val session = sessions[id] ?: return null
        val format = at(session.payload, "streamingData.adaptiveFormats").arr?.getOrNull(index) ?: return null
        val d = dir ?: return null
        d.mkdirs()
        // contentLength and approxDurationMs are read either as JSON numbers or numeric strings,
        // falling back to 0.
        val length = at(format, "contentLength").long
            ?: at(format, "contentLength").str?.toLongOrNull() ?: 0
        val ms = at(format, "approxDurationMs").str?.toLongOrNull()
            ?: at(format, "approxDurationMs").long ?: 0
        val file = File(d, "$id-$index.part")
        // A fresh track starts from an empty file, as leftover data has no recorded ranges.
        file.delete()
        val t = Track(id, index, length, ms, file)
        // When another thread stored a track for this key first, that one is returned.
        return tracks.putIfAbsent(key, t) ?: t
    }

    internal fun session(id: String): JsonElement? = sessions[id]?.payload

    // ---- server ----------------------------------------------------------

    @Synchronized
    internal fun port(): Int {
        // Reuses the open server; a closed one is replaced by a new socket on a new port.
        server?.let { if (!it.isClosed) return it.localPort }
        // Port 0 picks a free port, bound to loopback only with a backlog of 32.
        val sock = ServerSocket(0, 32, InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)))
        server = sock
        thread(isDaemon = true, name = "sabr-server") {
            while (!sock.isClosed) {
                val c = try { sock.accept() } catch (e: IOException) { break }
                // One daemon thread per connection; the socket is closed whatever serve throws.
                thread(isDaemon = true, name = "sabr-serve") { runCatching { serve(c) }; runCatching { c.close() } }
            }
        }
        thread(isDaemon = true, name = "sabr-sweep") {
            while (!sock.isClosed) { Thread.sleep(60_000); sweep() }
        }
        return sock.localPort
    }

    private fun sweep() {
        SabrLive.sweep()
        val now = System.currentTimeMillis()
        var held = tracks.values.sumOf { it.size() }
        // The cap is a tenth of free space plus what tracks already hold, but never over 2 GiB: 5
        // GiB usable and 1 GiB held gives 614.4 MiB.
        val cap = minOf(DISK_MAX, ((dir?.usableSpace ?: DISK_MAX) + held) / 10)
        // Walks least recently used first and evicts any track idle over 20 minutes, plus older
        // ones while the total held stays over the cap.
        for ((key, t) in tracks.entries.sortedBy { it.value.used }) {
            if (now - t.used <= IDLE_MS && held <= cap) continue
            held -= t.size()
            tracks.remove(key)
            // Marking the track failed makes blocked readers throw instead of waiting on a deleted
            // file.
            synchronized(t.lock) { t.run?.let { end(t, it) }; t.failed = true; t.lock.notifyAll() }
            runCatching { t.channel.close() }
            t.file.delete()
        }
        sessions.entries.removeIf { now - it.value.at > 4 * 3_600_000L }
    }

    private fun serve(c: Socket) {
        c.soTimeout = 120_000
        val inp = c.getInputStream().buffered()
        val out = c.outputStream
        // Keep-alive loop: requests on one connection are served in turn until EOF, a bad line or
        // Connection: close.
        while (true) {
            val line = readLine(inp) ?: return
            val parts = line.split(' ')
            if (parts.size < 2) return
            val headers = HashMap<String, String>()
            while (true) {
                val h = readLine(inp) ?: return
                if (h.isEmpty()) break
                val i = h.indexOf(':')
                // Header names are lowercased, so lookups below use lowercase keys.
                if (i > 0) headers[h.substring(0, i).trim().lowercase()] = h.substring(i + 1).trim()
            }
            val target = parts[1]
            val query = query(target)
            when {
                target.startsWith("/sabr?") -> serveFormat(out, parts[0] == "HEAD", query, headers["range"])
                target.startsWith("/api/timedtext?") -> serveCaption(out, query)
                target.startsWith("/live/") -> SabrLive.serve(out, target, query) { code, type, body -> reply(out, code, type, body) }
                else -> reply(out, 404, "text/plain", "not found".toByteArray())
            }
            out.flush()
            if (headers["connection"].equals("close", true)) return
        }
    }

    private fun serveFormat(out: OutputStream, head: Boolean, q: Map<String, String>, range: String?) {
        val id = q["v"].orEmpty()
        val index = q["i"]?.toIntOrNull() ?: -1
        val t = track(id, index) ?: return reply(out, 404, "text/plain", "no such format".toByteArray())
        val size = t.length
        val m = range?.let { Regex("""bytes=(\d*)-(\d*)""").find(it) }
        var from = m?.groupValues?.get(1)?.toLongOrNull() ?: 0
        // Without a range header the whole length is served with 200.
        var to = m?.groupValues?.get(2)?.toLongOrNull() ?: (size - 1)
        if (size > 0 && to >= size) to = size - 1
        if (size > 0 && from >= size) { reply(out, 416, "text/plain", ByteArray(0), "Content-Range: bytes */$size\r\n"); return }
        val mime = sessions[id]?.payload
            ?.let { at(it, "streamingData.adaptiveFormats").arr?.getOrNull(index) }
            ?.let { at(it, "mimeType").str }?.substringBefore(';') ?: "application/octet-stream"
        synchronized(t.lock) { want(t, from) }
        // Waits for the first byte before writing headers, so a failure can still be sent as 502.
        try { until(t, from) } catch (e: IOException) { return reply(out, 502, "text/plain", (e.message ?: "").toByteArray()) }
        val status = if (m != null) "206 Partial Content" else "200 OK"
        val hdr = buildString {
            append("HTTP/1.1 $status\r\n")
            append("Content-Type: $mime\r\nAccept-Ranges: bytes\r\nContent-Length: ${to - from + 1}\r\n")
            if (m != null) append("Content-Range: bytes $from-$to/$size\r\n")
            append("\r\n")
        }.toByteArray()
        out.write(hdr)
        if (head) return
        // Copy from disk to the socket in slabs, waiting for each offset to arrive.
        val slab = ByteBuffer.allocate(256 shl 10)
        var at = from
        while (at <= to) {
            t.used = System.currentTimeMillis()
            synchronized(t.lock) { want(t, at) }
            until(t, at)
            val onDisk = synchronized(t.lock) { t.onDisk(at) }
            // Each copy is limited by the contiguous data on disk, the requested end and the 256
            // KiB slab.
            val n = (minOf(to + 1, onDisk) - at).coerceAtMost(slab.capacity().toLong()).toInt()
            slab.clear(); slab.limit(n)
            val read = t.channel.read(slab, at)
            // A zero or negative read retries the same offset after waiting in until again.
            if (read <= 0) continue
            out.write(slab.array(), 0, read)
            at += read
        }
    }

    private fun serveCaption(out: OutputStream, q: Map<String, String>) {
        val id = q["v"].orEmpty()
        val base = q["url"].orEmpty()
        // Only timedtext URLs on that origin are passed to the host; anything else gets 400.
        if (!base.startsWith("https://www.youtube.com/api/timedtext?"))
            return reply(out, 400, "text/plain", ByteArray(0))
        val url = base + q["fmt"]?.let { "&fmt=" + it }.orEmpty() +
            q["tlang"]?.let { "&tlang=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        // Blocks this connection's thread on the host; a failure or a missing host gives 502.
        val vtt = runCatching { runBlocking { host?.caption(id, url) } }.getOrNull()
        if (vtt.isNullOrEmpty()) reply(out, 502, "text/plain", ByteArray(0))
        else reply(out, 200, "text/vtt; charset=utf-8", vtt.toByteArray())
    }

    private fun reply(out: OutputStream, code: Int, type: String, body: ByteArray, extra: String = "") {
        // Codes outside this table are sent with the reason phrase "Error".
        val text = mapOf(200 to "OK", 400 to "Bad Request", 404 to "Not Found", 416 to "Range Not Satisfiable", 502 to "Bad Gateway")[code] ?: "Error"
        out.write("HTTP/1.1 $code $text\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\n$extra\r\n".toByteArray())
        out.write(body)
    }

    /**
     * Pairs without a name are dropped, values are URL-decoded, and a repeated name keeps its last
     * value.
     */
    private fun query(path: String): Map<String, String> =
        path.substringAfter('?', "").split('&').mapNotNull { kv ->
            val i = kv.indexOf('=')
            if (i <= 0) null else kv.substring(0, i) to URLDecoder.decode(kv.substring(i + 1), "UTF-8")
        }.toMap()

    /**
     * Reads byte by byte and maps each byte straight to a char, dropping a trailing CR.
     */
    private fun readLine(inp: BufferedInputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = inp.read()
            if (b < 0) return sb.toString().ifEmpty { null }
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(b.toChar())
            // Lines over 16384 characters yield null, which ends the connection.
            if (sb.length > 16384) return null
        }
    }

    /**
     * Sizes are 6 MiB, 24 MiB and 2 GiB; idle eviction is after 20 minutes.
     */
    private const val NEAR = 6L shl 20
    private const val AHEAD = 24L shl 20
    private const val IDLE_MS = 20 * 60_000L
    private const val DISK_MAX = 2L shl 30

    /** When on, every format goes through SABR. */
    @Volatile var only = false

    @Volatile var first = false
}
