package app.daldeno.engine

/**
 * WebVTT cleaning. Auto-generated captions re-print earlier lines in later cues,
 * and their cues can overlap. [clean] collapses that to a subtitle-style run with
 * non-overlapping cues; [lines] reparses a VTT into flat timed lines.
 */
object Vtt {
    data class Line(val startMs: Long, val endMs: Long, val text: String)

    private class Cue(val start: Long, var end: Long, val lines: List<String>)

    private val time = Regex("""^(\d+:)?\d{1,2}:\d{2}\.\d{3}\s*-->\s*(\d+:)?\d{1,2}:\d{2}\.\d{3}""")
    private val tags = Regex("<[^>]*>")

    /** A VTT timestamp (h:mm:ss.mmm or mm:ss.mmm) to milliseconds. */
    private fun ms(t: String): Long {
        val p = t.trim().split(':')
        val (h, m, s) = if (p.size == 3) Triple(p[0].toLong(), p[1].toLong(), p[2]) else Triple(0L, p[0].toLong(), p[1])
        return ((h * 3600 + m * 60) * 1000) + (s.toDouble() * 1000).toLong()
    }

    private fun stamp(v: Long) =
        "${pad2(v / 3600000)}:${pad2(v / 60000 % 60)}:${pad2(v / 1000 % 60)}.${(v % 1000).toString().padStart(3, '0')}"

    /**
     * Collapse an auto-caption VTT to non-overlapping cues that carry only the
     * newly spoken lines. Repeated lines are dropped, a cue's end is clipped to
     * the start of the next kept cue, and cues shorter than 50 ms or left with
     * no length are removed. Returns a cleaned VTT.
     */
    fun clean(src: String): String {
        val raw = ArrayList<Cue>()
        val rows = src.replace("\r\n", "\n").split('\n')
        var i = 0
        while (i < rows.size) {
            if (time.find(rows[i].trim()) == null) { i++; continue }
            val (s0, e0) = rows[i].trim().split("-->").let { ms(it[0].trim()) to ms(it[1].trim().substringBefore(' ')) }
            i++
            val body = ArrayList<String>()
            while (i < rows.size && rows[i].isNotBlank()) { body += rows[i]; i++ }
            val lines = body.map { tags.replace(it, "").replace("&nbsp;", " ").trim() }.filter { it.isNotEmpty() }
            raw += Cue(s0, e0, lines)
        }
        val out = ArrayList<Cue>()
        var prev = emptyList<String>()
        for (c in raw) {
            val fresh = c.lines.distinct().filter { it !in prev }   // carry only NEW lines
            if (c.lines.isNotEmpty()) prev = c.lines                 // track the shown window
            if (fresh.isEmpty() || c.end - c.start < 50) continue
            val last = out.lastOrNull()
            if (last != null && last.end > c.start) last.end = c.start // clip overlap
            out += Cue(c.start, c.end, fresh)
        }
        val sb = StringBuilder("WEBVTT\n\n")
        for (c in out) {
            if (c.end <= c.start) continue
            sb.append(stamp(c.start)).append(" --> ").append(stamp(c.end)).append('\n')
            for (l in c.lines) sb.append(l).append('\n')
            sb.append('\n')
        }
        return sb.toString()
    }

    /** Flatten a VTT into clean timed lines (after [clean]). */
    fun lines(src: String): List<Line> {
        val rows = clean(src).split('\n')
        val out = ArrayList<Line>()
        var i = 0
        while (i < rows.size) {
            if (!rows[i].contains("-->")) { i++; continue }
            val parts = rows[i].split("-->")
            val (s0, e0) = parts[0].trim() to parts[1].trim()
            i++
            val text = StringBuilder()
            while (i < rows.size && rows[i].isNotBlank()) {
                if (text.isNotEmpty()) text.append(' ')
                text.append(rows[i].trim())
                i++
            }
            if (text.isNotEmpty()) out += Line(ms(s0), ms(e0), text.toString())
        }
        return out
    }

    /** A YouTube timedtext caption URL. */
    fun isCaption(url: String): Boolean = url.contains("/api/timedtext") && url.contains("")
}
