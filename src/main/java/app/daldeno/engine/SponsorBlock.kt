/*
 * Fetches community skip segments for a video and keeps the category table that gives each one a
 * label and color. segments builds an encoded category list, sends only an id prefix, picks the
 * entry whose videoID matches exactly, and turns each usable segment into milliseconds sorted by
 * start. A network or parse failure yields an empty list.
 */
package app.daldeno.engine

import kotlin.coroutines.cancellation.CancellationException

/**
 * SponsorBlock community segments and the categories they are drawn with.
 */
object SponsorBlock {
    const val HIGHLIGHT = "poi_highlight"

    val CATS = listOf(
        Cat("sponsor", "Sponsor", 0xFF00D400),
        Cat("selfpromo", "Self-promotion", 0xFFFFFF00),
        Cat("interaction", "Subscribe and like reminders", 0xFFCC00FF),
        Cat("intro", "Intro", 0xFF00FFFF),
        Cat("outro", "Endcards and credits", 0xFF0202ED),
        Cat("preview", "Preview and recap", 0xFF008FD6),
        Cat("music_offtopic", "Non-music part", 0xFFFF9900),
        Cat("filler", "Filler", 0xFF7300FF),
    )

    /**
     * Category keys used when the caller has no list of its own.
     */
    val DEFAULT_AUTO = listOf("sponsor", "selfpromo", "interaction")

    fun cat(key: String): Cat? = CATS.firstOrNull { it.key == key }

    /**
     * Keys not in CATS, such as HIGHLIGHT, get this fallback color.
     */
    fun color(key: String): Long = cat(key)?.color ?: 0xFFFF1684

    /** Community segments for [id]. A failed request yields none. */
    suspend fun segments(id: String, auto: List<String>): List<Segment> {
        // filler is requested only when it is in auto, and HIGHLIGHT is always added. The result
        // is a URL-encoded JSON array such as ["sponsor",…,"poi_highlight"].
        val cats = (CATS.map { it.key }.filter { it != "filler" || it in auto } + HIGHLIGHT)
            .joinToString("%2C", "%5B", "%5D") { "%22$it%22" }
        val body = try {
            // Only DeArrow.prefixOf(id) is sent, not the full id.
            Net.get(
                "https://sponsor.ajay.app/api/skipSegments/" + DeArrow.prefixOf(id) +
                    "?categories=$cats&actionTypes=%5B%22skip%22%2C%22poi%22%5D",
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the catch-all below does not swallow coroutine
            // cancellation.
            throw e
        } catch (_: Throwable) {
            return emptyList()
        }
        val root = runCatching { parse(body) }.getOrNull()
        // A prefix query can return several videos, so only the entry whose videoID equals the
        // full id is used.
        val video = root.arr.firstOrNull { at(it, "videoID").str == id } ?: return emptyList()
        return at(video, "segments").arr
            .mapNotNull { seg ->
                val cat = at(seg, "category").str ?: return@mapNotNull null
                val action = at(seg, "actionType").str ?: "skip"
                // Plain skip segments are kept, and a poi action is kept only for the highlight
                // category.
                if (action != "skip" && !(action == "poi" && cat == HIGHLIGHT)) return@mapNotNull null
                val s = at(seg, "segment").arr
                val start = s.getOrNull(0).str?.toDoubleOrNull() ?: return@mapNotNull null
                // With no end value the segment has zero length, which suits highlight points.
                val end = s.getOrNull(1).str?.toDoubleOrNull() ?: start
                // Seconds become milliseconds, so 12.5 becomes 12500. With no UUID the key falls
                // back to category plus start, for example "sponsor12.5".
                Segment(at(seg, "UUID").str ?: (cat + start), cat, (start * 1000).toLong(), (end * 1000).toLong())
            }.sortedBy { it.startMs }
    }

    data class Cat(val key: String, val label: String, val color: Long)

    data class Segment(val uuid: String, val category: String, val startMs: Long, val endMs: Long)
}
