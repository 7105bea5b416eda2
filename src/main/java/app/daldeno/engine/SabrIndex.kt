package app.daldeno.engine

/**
 * Per-fragment index of a media file: the byte offset of each fragment plus its media start time
 * in milliseconds. Built from an mp4 `sidx` box or from webm/mkv Cues. Parsing is best-effort;
 * a null return means no index is available for this track.
 */
internal class SabrIndex(val offsets: LongArray, val startsMs: LongArray) {

    val size get() = offsets.size

    /** Largest i with offsets[i] <= offset, or -1. */
    fun segmentAt(offset: Long): Int {
        // Binary search over offsets, which is assumed ascending; an empty index returns -1.
        var lo = 0; var hi = offsets.size - 1; var ans = -1
        while (lo <= hi) {
            // Unsigned shift keeps the midpoint non-negative even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            if (offsets[mid] <= offset) { ans = mid; lo = mid + 1 } else hi = mid - 1
        }
        return ans
    }

    /** Media time (ms) of the fragment covering [offset], or 0 before the first fragment. */
    fun timeOf(offset: Long): Long {
        val i = segmentAt(offset)
        return if (i < 0) 0L else startsMs[i]
    }

    companion object {
        /** Total over arbitrary/corrupt input: any failure → null (feature absent, nothing breaks). */
        fun parse(head: ByteArray): SabrIndex? = runCatching {
            // MP4 is tried first. A stream without a sidx box, or with an mp4 box size below 8,
            // falls through to the WebM parser.
            parseMp4(head) ?: parseWebm(head)
        }.getOrNull()?.takeIf { it.size > 0 }

        private fun u32(b: ByteArray, p: Int): Long =
            (((b[p].toLong() and 0xFF) shl 24) or ((b[p + 1].toLong() and 0xFF) shl 16) or
                ((b[p + 2].toLong() and 0xFF) shl 8) or (b[p + 3].toLong() and 0xFF))

        private fun parseMp4(b: ByteArray): SabrIndex? {
            var p = 0
            while (p + 8 <= b.size) {
                val size = u32(b, p).toInt(); val type = b.decodeToString(p + 4, p + 8)
                // A size of 0 (to end) or 1 (64-bit size) is not handled, and any size below 8
                // would never advance p.
                if (size < 8) return null
                if (type == "sidx") {
                    // q skips the 8-byte box header, the version/flags word and reference_ID to
                    // reach timescale.
                    val v = b[p + 8].toInt(); var q = p + 16
                    val timescale = u32(b, q); q += 4
                    var earliest: Long; var firstOff: Long
                    if (v == 0) { earliest = u32(b, q); q += 4; firstOff = u32(b, q); q += 4 }
                    else { earliest = (u32(b, q) shl 32) or u32(b, q + 4); q += 8; firstOff = (u32(b, q) shl 32) or u32(b, q + 4); q += 8 }
                    q += 2 // reserved
                    val refCount = ((b[q].toInt() and 0xFF) shl 8) or (b[q + 1].toInt() and 0xFF); q += 2
                    // Referenced offsets count from the first byte after the sidx box, plus
                    // first_offset.
                    var off = (p + size).toLong() + firstOff
                    val offs = LongArray(refCount); val times = LongArray(refCount)
                    for (i in 0 until refCount) {
                        val refWord = u32(b, q); q += 4
                        // The top bit is reference_type, so it is masked off to leave the 31-bit
                        // size.
                        val referencedSize = refWord and 0x7FFFFFFF
                        // The 8-byte step covers subsegment_duration and the SAP word that follows
                        // it.
                        val duration = u32(b, q); q += 8
                        // With timescale 90000 and earliest 180000 this gives 2000 ms. A zero
                        // timescale throws, which parse turns into null.
                        offs[i] = off; times[i] = earliest * 1000 / timescale
                        off += referencedSize; earliest += duration
                    }
                    return SabrIndex(offs, times)
                }
                p += size
            }
            return null
        }

        // ---- minimal Matroska EBML walker (stream bytes are clean EBML elements) ----
        private class El(val id: Long, val data: Int, val end: Int)

        private fun vint(b: ByteArray, p: Int, keepMarker: Boolean): Pair<Long, Int> {
            val c = b[p].toInt() and 0xFF; var len = 1
            /**
             * The length is 1 plus the number of leading zero bits in the first byte.
             */
            while (len <= 8 && (c and (0x80 shr (len - 1))) == 0) len++
            var v = if (keepMarker) c.toLong() else (c and (0xFF shr len)).toLong()
            for (i in 1 until len) v = (v shl 8) or (b[p + i].toLong() and 0xFF)
            return v to len
        }

        private fun readElement(b: ByteArray, p: Int): El? {
            if (p >= b.size) return null
            val (id, il) = vint(b, p, true)
            val (size, sl) = vint(b, p + il, false)
            val data = p + il + sl
            // An all-ones size marks unknown length; for example, 0x7F when sl is 1. That element
            // runs to the buffer end.
            val unknown = size == (1L shl (7 * sl)) - 1
            // The element end is clamped to the available bytes so a bogus size cannot
            // produce an offset past the buffer.
            val end = if (unknown) b.size else minOf(b.size.toLong(), data + size).toInt()
            return El(id, data, end)
        }

        private fun uint(b: ByteArray, e: El): Long {
            var v = 0L
            for (i in e.data until e.end) v = (v shl 8) or (b[i].toLong() and 0xFF)
            return v
        }

        private fun children(b: ByteArray, from: Int, to: Int): Sequence<El> = sequence {
            var p = from
            while (p < to) {
                val e = readElement(b, p) ?: break
                yield(e)
                // This stops when an element would not move p forward, so a zero-length walk
                // cannot loop.
                if (e.end <= p) break
                p = e.end
            }
        }

        private fun parseWebm(b: ByteArray): SabrIndex? {
            val head = readElement(b, 0) ?: return null
            if (head.id != 0x1A45DFA3L) return null
            val segment = readElement(b, head.end) ?: return null
            if (segment.id != 0x18538067L) return null // Segment
            var timecodeScale = 1_000_000L
            val offs = ArrayList<Long>(); val times = ArrayList<Long>()
            for (el in children(b, segment.data, b.size)) {
                when (el.id) {
                    // Info/TimecodeScale only affects cues that come after it, because the default
                    // of 1 ms per tick applies until then.
                    0x1549A966L -> children(b, el.data, el.end).find { it.id == 0x2AD7B1L }?.let { timecodeScale = uint(b, it) }
                    0x1C53BB6BL -> for (cue in children(b, el.data, el.end)) if (cue.id == 0xBBL) {
                        // -1 marks an absent field, and a cue lacking CueTime or
                        // CueClusterPosition is skipped.
                        var cueTime = -1L; var clPos = -1L
                        for (cp in children(b, cue.data, cue.end)) {
                            if (cp.id == 0xB3L) cueTime = uint(b, cp)
                            if (cp.id == 0xB7L) children(b, cp.data, cp.end).find { it.id == 0xF1L }?.let { clPos = uint(b, it) }
                        }
                        if (cueTime >= 0 && clPos >= 0) {
                            // Cue cluster positions are relative to the start of the Segment's data.
                            offs.add(segment.data + clPos); times.add(cueTime * timecodeScale / 1_000_000)
                        }
                    }
                }
            }
            return SabrIndex(offs.toLongArray(), times.toLongArray())
        }
    }
}
