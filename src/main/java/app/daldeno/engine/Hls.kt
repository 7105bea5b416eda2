package app.daldeno.engine

/** Builds HLS playlists for progressive DASH formats, with segments read out of their `sidx` box. */
object Hls {

    fun video(s: Stream): List<Format> = s.video
        .filter { it.mime == "video/mp4" && it.codecs.startsWith("avc1") && it.initRange != null && it.indexRange != null }
        .sortedByDescending { it.height * 1000 + it.fps }

    fun audio(s: Stream): List<Format> = s.audio
        .filter { it.mime == "audio/mp4" && it.codecs.startsWith("mp4a") && it.initRange != null && it.indexRange != null }

    fun playable(s: Stream): Boolean = video(s).isNotEmpty() && audio(s).isNotEmpty()

    /**
     * Master playlist: every audio track becomes one entry of the `EXT-X-MEDIA` group "a"
     * (its highest bitrate format), the original or default track marked as default.
     * The lowest video rung at or above 720p is listed first, then the rest.
     */
    fun master(s: Stream, media: (Format) -> String): String {
        val video = video(s)
        // Formats without a track id share the key "" and become one entry.
        val audios = audio(s).groupBy { it.audioTrack ?: "" }.values.map { it.maxBy(Format::bitrate) }
        val base = audios.firstOrNull { it.audioContent == "original" }
            ?: audios.firstOrNull(Format::audioDefault)
            ?: audios.first()
        return buildString {
            appendLine("#EXTM3U")
            appendLine("#EXT-X-VERSION:7")
            appendLine("#EXT-X-INDEPENDENT-SEGMENTS")
            for (a in audios) {
                val name = (a.audioTrackName ?: a.audioLang ?: "Audio").replace("\"", "'")
                append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"").append(name).append('"')
                a.audioLang?.let { append(",LANGUAGE=\"").append(it).append('"') }
                append(",DEFAULT=").append(if (a === base) "YES" else "NO")
                append(",AUTOSELECT=YES,CHANNELS=\"").append(a.channels).append('"')
                append(",URI=\"").append(media(a)).append("\"\n")
            }
            // Falls back to the highest rung (the list is sorted descending) when none reaches
            // 720p.
            val priority = video.filter { it.height >= 720 }.minByOrNull(Format::height) ?: video.first()
            for (v in listOf(priority) + video.filter { it !== priority }) {
                // Keeps BANDWIDTH positive when both bitrates are 0.
                append("#EXT-X-STREAM-INF:BANDWIDTH=").append(maxOf(1, v.bitrate + base.bitrate))
                if (v.width > 0 && v.height > 0) append(",RESOLUTION=").append(v.width).append('x').append(v.height)
                if (v.fps > 0) append(",FRAME-RATE=").append(v.fps)
                append(",CODECS=\"").append(v.codecs).append(',').append(base.codecs).append("\",AUDIO=\"a\"\n")
                append(media(v)).append('\n')
            }
        }
    }

    class Segment(val offset: Long, val size: Long, val seconds: Double)

    /** Reads the segments out of the `sidx` box of [f]; null when it can't be parsed. */
    fun segments(f: Format, sidx: ByteArray): List<Segment>? {
        val r = f.indexRange ?: return null
        /**
         * 32 bytes is the smallest version-0 box with zero references.
         */
        if (sidx.size < 32) return null
        var p = 0
        fun u32(): Long = (0xFFL and sidx[p++].toLong() shl 24) or (0xFFL and sidx[p++].toLong() shl 16) or (0xFFL and sidx[p++].toLong() shl 8) or (0xFFL and sidx[p++].toLong())
        fun u64(): Long = (u32() shl 32) or u32()

        val size = u32(); if (u32() != 0x73696478L) return null // "sidx"
        /**
         * Size 1 means a 64-bit largesize follows, which is skipped.
         */
        if (size == 1L) u64()
        val version = sidx[p++].toInt(); p += 3 // flags
        u32() // reference id
        val timescale = u32().takeIf { it > 0 } ?: return null
        /**
         * The block yields first_offset; version 0 stores both fields as 32 bits, later versions
         * as 64.
         */
        val anchor = if (version == 0) { u32(); u32() } else { u64(); u64() }
        p += 2 // reserved
        val count = ((sidx[p++].toInt() and 0xFF) shl 8) or (sidx[p++].toInt() and 0xFF)
        /**
         * Each reference is 12 bytes; this rejects a count the buffer cannot hold.
         */
        if (sidx.size < p + count * 12) return null
        /**
         * Segments start right after the sidx box (inclusive indexRange end + 1) plus
         * first_offset, e.g. indexRange 700..1099 with anchor 0 gives 1100.
         */
        var offset = r.last + 1 + anchor
        return (0 until count).map { _ ->
            val refWord = u32()
            // A set top bit marks a reference to another sidx rather than media, which is not
            // handled.
            if (refWord and 0x80000000L != 0L) return null
            val s = refWord and 0x7fffffff
            val secs = u32().toDouble() / timescale
            u32() // SAP
            Segment(offset, s, secs).also { offset += s }
        }
    }

    /**
     * One track's playlist: `#EXT-X-MAP` for its `initRange`, then the segments it
     * was cut into with **real** durations.
     */
    fun media(f: Format, url: String, segs: List<Segment>): String = buildString {
        val i = f.initRange!!
        appendLine("#EXTM3U")
        appendLine("#EXT-X-VERSION:7")
        // Ceiling keeps every rounded EXTINF within the target; 1 with no segments.
        appendLine("#EXT-X-TARGETDURATION:${kotlin.math.ceil(segs.maxOfOrNull { it.seconds } ?: 1.0).toInt()}")
        appendLine("#EXT-X-MEDIA-SEQUENCE:0")
        appendLine("#EXT-X-PLAYLIST-TYPE:VOD")
        appendLine("#EXT-X-INDEPENDENT-SEGMENTS")
        append("#EXT-X-MAP:URI=\"").append(url).append("\",BYTERANGE=\"")
            .append(i.last + 1 - i.first).append('@').append(i.first).append("\"\n")
        for (s in segs) {
            append("#EXTINF:").append(Math.rint(s.seconds * 1000) / 1000).append(",\n")
            append("#EXT-X-BYTERANGE:").append(s.size).append('@').append(s.offset).append("\n")
            append(url).append('\n')
        }
        appendLine("#EXT-X-ENDLIST")
    }
}
