package app.daldeno.engine

import java.io.OutputStream
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Serves live streams pulled over SABR as HLS.
 *
 *  - Paths: /live/master.m3u8, /live/media.m3u8, /live/seg.mp4.
 *  - Each (video, format) conversation keeps a small in-memory ring of recent fMP4 segments while it is watched;
 *    the audio track is shared by all conversations of one video.
 *
 * The ring keeps the last [KEEP] segments.
 */
object SabrLive {

    private const val KEEP = 60

    /** A conversation that nobody has polled for this long is stopped; it is forgotten after five times as long. */
    private const val IDLE_MS = 60_000L

    private class Fmt(val index: Int, val itag: Int, val mime: String, val codecs: String, val w: Int, val h: Int, val fps: Int, val bitrate: Long)

    /** One media segment by sequence number. [data] is the media part only (no init section). */
    private class Seg(val seq: Long, val start: Long, var dur: Double, val data: ByteArray)

    /**
     * One fMP4 stream (a conversation's video, or a video's shared audio): its init section and the last
     * [KEEP] media segments by sequence number.
     */
    private class Track {
        /**
         * This is volatile because seg.mp4 init requests read it outside the lock.
         */
        @Volatile var init: ByteArray? = null
        val segs = TreeMap<Long, Seg>()
        val lock = Object()
        /**
         * Adds a piece. The first init piece becomes the init section. A media piece is cut at its first
         * top-level media box; what precedes it becomes the init section if none is known yet.
         */
        fun push(init: Boolean, seq: Long, start: Long, data: ByteArray) {
            synchronized(lock) {
                if (init) {
                    // Only the first init piece is kept. Later ones are ignored so the init
                    // section never changes under a playlist.
                    if (this.init == null) this.init = data
                    return
                }
                val at = mediaAt(data)
                var clean = data
                if (at > 0) {
                    // The bytes before the first media box are kept as init only if no init
                    // section is known yet. The media data is always trimmed.
                    if (this.init == null) this.init = data.copyOfRange(0, at)
                    clean = data.copyOfRange(at, data.size)
                }
                // Ignore duplicates and pieces that lie far behind the newest one.
                if (!segs.containsKey(seq) && (segs.lastEntry()?.value?.let { seq > it.seq - KEEP } ?: true)) {
                    // The previous piece's real duration is known once this one's start is.
                    val prev = segs.lowerEntry(seq)?.value
                    // The previous piece's duration is measured only when it is directly adjacent
                    // and both starts are usable. For example, starts of 10000 ms and 12000 ms
                    // give 2.0 s.
                    if (prev != null && prev.seq == seq - 1 && start > prev.start && prev.start >= 0) {
                        prev.dur = (start - prev.start) / 1000.0
                    }
                    // A new segment takes its predecessor's duration as an estimate, or 2.0 s if
                    // it has none, until the next piece corrects it.
                    segs[seq] = Seg(seq, start, prev?.dur ?: 2.0, clean)
                    while (segs.size > KEEP) segs.pollFirstEntry()
                    lock.notifyAll()
                }
            }
        }
        /**
         * Two segments are required before a playlist is served.
         */
        fun ready(): Boolean = init != null && segs.size >= 2
    }

    /**
     * One (video, format) conversation with its own video track; the audio lives in [sound], shared per video.
     * Idle conversations are stopped; their ring stays for a resume.
     */
    private class Conv(val vid: String, val index: Int) {
        val picture = Track()
        @Volatile var running = false
        @Volatile var runV = 0                 // the video run
        @Volatile var runA = 0                 // the audio run
        @Volatile var used = System.currentTimeMillis()
        /** consecutive runs that ended badly, reset by any video piece */
        @Volatile var fails = 0
        /** set after too many failed runs; the conversation is not restarted any more */
        @Volatile var failed = false
    }

    private val convs = ConcurrentHashMap<String, Conv>()   // vid|index -> conv
    private val sound = ConcurrentHashMap<String, Track>()  // vid -> audio
    private val byRun = ConcurrentHashMap<Int, Pair<Conv, Boolean>>() // run -> conv, isPicture
    private val ids = AtomicInteger(0x10000000)

    /** top-level media boxes an HLS body may start at; anything before the first one is cut off. */
    private val MEDIA_BOX = setOf("moof", "styp", "sidx", "emsg", "prft")

    /**
     * Byte offset of the first [MEDIA_BOX] top-level box in [b], or 0 if it starts there or none is found.
     */
    private fun mediaAt(b: ByteArray): Int {
        var o = 0
        while (o + 8 <= b.size) {
            var sz = ((b[o].toLong() and 0xFF) shl 24) or ((b[o + 1].toLong() and 0xFF) shl 16) or
                ((b[o + 2].toLong() and 0xFF) shl 8) or (b[o + 3].toLong() and 0xFF)
            val type = String(b, o + 4, 4, Charsets.ISO_8859_1)
            // A match at offset 0 also returns 0, which the caller treats as "nothing to cut".
            if (type in MEDIA_BOX) return o
            // Size 1 means the real size is the 64-bit value in bytes 8 to 15.
            if (sz == 1L && o + 16 <= b.size) {
                sz = 0L; for (i in 8 until 16) sz = (sz shl 8) or (b[o + i].toLong() and 0xFF)
            }
            // A size below 8, including 0 (box runs to the end), ends the scan. Without this check
            // a zero size would loop forever.
            if (sz < 8) break
            o += sz.toInt()
        }
        return 0
    }

    private fun watched(c: Conv) = System.currentTimeMillis() - c.used < IDLE_MS
    private fun soundOf(vid: String) = sound.getOrPut(vid) { Track() }

    fun master(id: String): String? {
        val h = Sabr.host ?: return null
        return if (h.live && Sabr.available) "http://127.0.0.1:${Sabr.port()}/live/master.m3u8?v=$id" else null
    }

    /** Feeds a piece received for [run]; false if the run is unknown. */
    fun piece(run: Int, seq: Long, init: Boolean, startMs: Long, data: ByteArray): Boolean {
        val (c, picture) = byRun[run] ?: return false
        (if (picture) c.picture else soundOf(c.vid)).push(init, seq, startMs, data)
        if (picture) c.fails = 0   // video arrived: the run is healthy
        return true
    }

    /**
     * Marks [run] as ended. A bad end, an error or a video run without segments counts as a failure; 6 in a row
     * give up. Otherwise a still-watched conversation is restarted after a linear backoff.
     */
    fun end(run: Int, bad: Boolean, error: String?): Boolean {
        val (c, picture) = byRun.remove(run) ?: return false
        // Audio run ends neither count as failures nor trigger restarts. Only the video run drives
        // the conversation.
        if (!picture) return true
        synchronized(c) {
            // An end from a run that a newer run has replaced is ignored, so a late report cannot
            // stop the current run or count against it.
            if (c.runV != run) return true
            c.running = false
            if (bad || error != null || c.picture.segs.isEmpty()) c.fails++
            if (c.fails >= 6) c.failed = true
        }
        // Wake requests waiting on the video and audio tracks.
        synchronized(c.picture.lock) { c.picture.lock.notifyAll() }
        soundOf(c.vid).let { s -> synchronized(s.lock) { s.lock.notifyAll() } }
        if (!c.failed && watched(c)) {
            val retry = Thread {
                // The backoff is one second per consecutive failure, at least one second. Three
                // failures wait 3 s.
                Thread.sleep(1_000L * maxOf(1, c.fails))
                // run() checks running and failed again, so a restart that races with a new
                // request starts only once.
                run(c)
            }
            retry.isDaemon = true
            retry.start()
        }
        return true
    }

    /** Starts a video and an audio run on the host, unless the conversation is running or has failed. */
    private fun run(c: Conv) {
        val h = Sabr.host ?: return
        synchronized(c) {
            if (c.running || c.failed) return
            c.running = true
            c.runV = ids.incrementAndGet()
            c.runA = ids.incrementAndGet()
            byRun[c.runV] = c to true
            byRun[c.runA] = c to false
        }
        h.startLive(c.runV, c.runA, c.vid, c.index)
    }

    /** Stops a running conversation and unbinds its runs. */
    private fun stop(c: Conv) {
        // Unbinding the runs makes piece() and end() reject anything still arriving from them.
        synchronized(c) { if (!c.running) return; c.running = false; byRun.remove(c.runV); byRun.remove(c.runA) }
        Sabr.host?.stop(c.runV)
    }

    /** The host is gone: ends every bound run cleanly. */
    fun hostGone() { for (r in byRun.keys.toList()) end(r, false, null) }

    /**
     * Stops conversations nobody has polled for [IDLE_MS], forgets them after five times as long, and drops
     * audio tracks no conversation uses any more.
     */
    fun sweep() {
        val now = System.currentTimeMillis()
        for ((k, c) in convs) {
            // A conversation is stopped after 60 s without polls and forgotten after 300 s.
            if (now - c.used > IDLE_MS) stop(c)
            if (now - c.used > IDLE_MS * 5) convs.remove(k)
        }
        val live = convs.values.map { it.vid }.toSet()
        // Audio tracks of videos with no remaining conversation are dropped.
        sound.keys.retainAll(live)
    }

    /** mp4 formats of the session: AVC video deduped per height (best bitrate each), and the best AAC audio. */
    private fun formats(id: String): Pair<List<Fmt>, Fmt?> {
        val s = Sabr.session(id) ?: return emptyList<Fmt>() to null
        val all = s.at("streamingData.adaptiveFormats").arr.mapIndexed { i, f ->
            val mime = f.at("mimeType").str ?: ""
            // The index is the position in adaptiveFormats. It is used as the format id in URLs
            // and conversation keys.
            Fmt(i, f.at("itag").int ?: 0, mime.substringBefore(';'),
                Regex("""codecs="([^"]+)"""").find(mime)?.groupValues?.get(1) ?: "",
                f.at("width").int ?: 0, f.at("height").int ?: 0,
                f.at("fps").int ?: 30, f.at("bitrate").long ?: 0)
        }
        val mp4 = all.filter { it.mime.endsWith("/mp4") }
        val video = mp4.filter { it.mime.startsWith("video/") && it.codecs.startsWith("avc1") && it.h > 0 }
            .sortedWith(compareBy({ it.h }, { it.bitrate })).associateBy { it.h }.values.toList()
        val audio = mp4.filter { it.mime.startsWith("audio/") && it.codecs.startsWith("mp4a") }.maxByOrNull { it.bitrate }
        return video to audio
    }

    /** Answers a /live/ request through [reply]. */
    fun serve(out: java.io.OutputStream, path: String, q: Map<String, String>, reply: (Int, String, ByteArray) -> Unit) {
        val vid = q["v"] ?: ""
        // Only 11 word characters or hyphens pass, so the id can go straight into playlist URLs.
        if (!vid.matches(Regex("[\\w-]{11}"))) return reply(400, "text/plain", ByteArray(0))
        val (levels, audio) = formats(vid)
        if (levels.isEmpty() || audio == null) return reply(404, "text/plain", "no mp4 formats".toByteArray())
        val rel = path.substringBefore('?').removePrefix("/live/")
        if (rel == "master.m3u8") {
            val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-INDEPENDENT-SEGMENTS\n")
            sb.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"audio\",DEFAULT=YES,AUTOSELECT=YES,URI=\"media.m3u8?v=$vid&i=a\"\n")
            for (f in levels.reversed()) {   // highest first
                // Floors of 500 kbps for video and 128 kbps for audio apply. For example, 300000 +
                // 96000 is advertised as 628000.
                val av = f.bitrate.coerceAtLeast(500_000) + audio.bitrate.coerceAtLeast(128_000)
                sb.append("#EXT-X-STREAM-INF:BANDWIDTH=$av,RESOLUTION=${f.w}x${f.h},FRAME-RATE=${f.fps},CODECS=\"${f.codecs},${audio.codecs}\",AUDIO=\"a\"\n")
                sb.append("media.m3u8?v=$vid&i=${f.index}\n")
            }
            return reply(200, "application/vnd.apple.mpegurl", sb.toString().toByteArray())
        }

        // Per-track endpoints: i is a format index, or "a" for the audio shared across heights.
        val i = q["i"] ?: ""
        val track: Track
        val c: Conv?
        if (i == "a") {
            track = soundOf(vid)
            // Audio has no conversation of its own: start the lowest height if nobody watches this video.
            val alive = convs.values.filter { it.vid == vid && watched(it) }
            // An audio request alone starts the lowest height, so the shared audio track gets fed.
            if (alive.isEmpty()) conv(vid, levels.first().index)
            else for (v in alive) if (!v.running) run(v)
            c = null
        } else {
            val fmt = levels.find { it.index.toString() == i } ?: return reply(404, "text/plain", ByteArray(0))
            c = conv(vid, fmt.index)
            track = c.picture
        }
        val mime = if (i == "a") audio.mime else "video/mp4"

        when (rel) {
            "media.m3u8" -> {
                if (!waitReady(track, c, vid)) return reply(502, "text/plain", "live SABR failed".toByteArray())
                val snap = synchronized(track.lock) { track.segs.values.toList() }
                // This is the ceiling of the longest segment, so 2.002 s gives 3.
                val target = Math.ceil(snap.maxOf { it.dur }).toInt()
                val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n")
                // The media sequence is the oldest seq still in the ring.
                sb.append("#EXT-X-TARGETDURATION:$target\n#EXT-X-MEDIA-SEQUENCE:${snap.first().seq}\n")
                sb.append("#EXT-X-MAP:URI=\"seg.mp4?v=$vid&i=$i&s=init\"\n")
                // Locale.ROOT keeps a dot as the decimal separator.
                for (s in snap) sb.append("#EXTINF:${"%.3f".format(Locale.ROOT, s.dur)},\nseg.mp4?v=$vid&i=$i&s=${s.seq}\n")
                return reply(200, "application/vnd.apple.mpegurl", sb.toString().toByteArray())
            }
            "seg.mp4" -> {
                val s = q["s"] ?: ""
                if (s == "init") {
                    if (!waitReady(track, c, vid)) return reply(502, "text/plain", ByteArray(0))
                    // When waitReady returns true, init is non-null, and init is never reset to
                    // null.
                    return reply(200, mime, track.init!!)
                }
                val n = s.toLongOrNull() ?: return reply(400, "text/plain", ByteArray(0))
                val deadline = System.currentTimeMillis() + 15_000
                var seg = synchronized(track.lock) {
                    var hit = track.segs[n]
                    // Only segments ahead of the ring are waited for; older ones are gone.
                    while (hit == null && System.currentTimeMillis() < deadline && track.segs.isNotEmpty() && n > track.segs.lastKey()) {
                        // push() notifies on each new segment. The 2 s timeout rechecks the 15 s
                        // deadline.
                        track.lock.wait(2_000)
                        hit = track.segs[n]
                    }
                    hit
                }
                if (seg == null) reply(404, "text/plain", "gone".toByteArray())
                else reply(200, mime, seg.data)
            }
            else -> reply(404, "text/plain", ByteArray(0))
        }
    }

    /** Gets or creates the conversation for (vid, index), marks it as in use and starts it if needed. */
    private fun conv(vid: String, index: Int): Conv {
        val c = convs.getOrPut("$vid|$index") { Conv(vid, index) }
        // Every playlist or segment request refreshes this, which keeps the conversation watched.
        c.used = System.currentTimeMillis()
        if (!c.running && !c.failed) run(c)
        return c
    }

    /**
     * Waits up to 30 s for [t] to have an init section and two segments; false on timeout or once the
     * conversation (for audio: every conversation of [vid]) has failed.
     */
    private fun waitReady(t: Track, c: Conv?, vid: String): Boolean {
        val deadline = System.currentTimeMillis() + 30_000
        synchronized(t.lock) {
            while (!t.ready()) {
                if (System.currentTimeMillis() > deadline) return false
                if (c != null && c.failed) return false
                if (c == null) {
                    // Audio: give up once every conversation of this video has failed.
                    val vs = convs.values.filter { it.vid == vid }
                    // With no conversations at all, this keeps waiting until the 30 s deadline.
                    if (vs.isNotEmpty() && vs.all { it.failed }) return false
                }
                // end() also notifies here, so a failure is seen without waiting out the full
                // second.
                t.lock.wait(1_000)
            }
        }
        return true
    }
}
