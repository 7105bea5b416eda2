/*
 * Parses a pipe-separated storyboard spec and maps a playback time to a sprite-sheet URL plus a
 * grid cell. The first part is the URL template, and the last part holds eight '#' fields in
 * constructor order. The level is derived from how many parts there are. parse returns null on bad
 * input, and frame then fills in the template.
 */
package app.daldeno.engine

/**
 * Parse and frame addressing for the seek-preview storyboard.
 */
class Storyboard private constructor(
    private val base: String,
    private val level: Int,
    val width: Int,
    val height: Int,
    private val count: Int,
    val cols: Int,
    val rows: Int,
    private val intervalMs: Long,
    private val name: String,
    private val sigh: String,
) {
    data class Frame(val url: String, val col: Int, val row: Int)

    /** The sprite sheet + cell holding the frame at [ms] into the video. */
    fun frame(ms: Long, durationMs: Long): Frame {
        /**
         * With intervalMs 2000 and ms 9000, i is 4. With no interval, time is scaled over count
         * frames. The index is clamped to count-1.
         */
        val i = when {
            intervalMs > 0 -> ms / intervalMs
            durationMs > 0 -> count.toLong() * ms / durationMs
            else -> 0L
        }.toInt().coerceIn(0, maxOf(0, count - 1))
        val per = cols * rows
        /**
         * With 5×5 cells, i 27 gives sheet 1, cell 2, col 2, row 0.
         */
        val sheet = i / per
        val cell = i % per
        /**
         * $L becomes the level, and $N becomes the name with $M set to the sheet index.
         */
        val url = base.replace("\$L", level.toString())
            .replace("\$N", name.replace("\$M", sheet.toString())) + "&sigh=$sigh"
        return Frame(url, cell % cols, cell / cols)
    }

    companion object {
        fun parse(spec: String?): Storyboard? {
            if (spec == null) return null
            val parts = spec.split('|')
            if (parts.size < 2) return null
            // A three-part spec such as "url|a|b#…" gives level 1.
            val level = parts.size - 2
            val fields = parts.last().split('#')
            if (fields.size < 8) return null
            return try {
                Storyboard(
                    parts[0], level,
                    fields[0].toInt(), fields[1].toInt(), fields[2].toInt(), fields[3].toInt(), fields[4].toInt(),
                    fields[5].toLong(), fields[6], fields[7],
                )
            } catch (_: NumberFormatException) {
                // Any non-numeric size, count or interval field rejects the whole spec.
                null
            }
        }
    }
}
