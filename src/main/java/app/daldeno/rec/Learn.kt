package app.daldeno.rec

import app.daldeno.data.Store
import app.daldeno.data.Taste
import app.daldeno.data.meta
import app.daldeno.engine.Sys
import app.daldeno.engine.Video
import kotlin.math.abs
import kotlin.math.pow

/**
 * Taste: the personalisation layer. Signals — watch time, likes, dislikes,
 * "not interested", channel nudges, searches — become weights on channels and
 * on topic keywords. A separate map keyed by weekday/time-of-day bucket makes the
 * picks contextual. Weights decay daily so old interests fade.
 */
object Learn {

    /** Words too generic to carry meaning. */
    private val STOP = setOf(
        "shorts", "short", "youtubeshorts", "viral", "fyp", "trending", "video", "youtube",
        "new", "official"
    )
    private val GENERIC = setOf(
        "the", "and", "for", "with", "you", "your", "this", "that", "from", "are", "was",
        "how", "what", "why", "who", "when", "best", "top", "full", "part", "episode",
        "ep", "vs", "feat", "ft", "live", "music", "mv", "lyrics", "lyric", "audio",
        "hd", "4k", "1080p", "2024", "2025", "2026", "2027", "day", "time", "first",
        "last", "most", "ever", "all", "can", "will", "about", "just", "out", "not",
        "but", "one", "two", "my", "me", "we", "our", "his", "her", "they", "it",
        "is", "in", "on", "of", "to", "a", "an", "at", "by", "or", "be", "do", "so",
        "no", "up", "if", "as", "공식", "영상", "라이브", "풀버전", "하이라이트", "모음",
        "최신", "오늘", "이번", "그리고", "진짜", "너무", "정말", "가장", "하는", "있는",
        "없는", "되는", "하기", "보기", "합니다", "입니다", "ㅋㅋ", "ㅋㅋㅋ", "eng", "sub",
        "kor"
    )

    /** Keywords searched for Shorts when the profile has none of its own. */
    val DEFAULT_KW = listOf("funny", "animals", "cooking", "football", "dance", "science", "travel", "gaming")

    // Korean particles to strip off the end of tokens (best-effort).
    private val PARTICLES = listOf(
        "에서", "으로", "까지", "부터", "에게", "한테", "의", "를", "을", "이", "가", "은", "는",
        "에", "와", "과", "도", "로"
    )

    /** Turn a title + explicit keywords into candidate topic tokens. */
    fun tokens(title: String, keywords: List<String> = listOf()): List<String> {
        val hash = Regex("#([^\\s#]{2,40})").findAll(title).map { it.groupValues[1] }.toList()
        // Explicit keywords come before hashtags, so they win the 20 slots after de-duplication.
        return (keywords.take(15) + hash)
            .map { it.trim().lowercase().removePrefix("#") }
            .filter { it.length in 2..40 && it !in STOP }
            .distinct().take(20)
    }

    fun letterRuns(s: String): List<String> {
        val out = mutableListOf<String>(); val cur = StringBuilder()
        for (c in s) if (c.isLetterOrDigit()) cur.append(c) else {
            if (cur.isNotEmpty()) { out += cur.toString(); cur.clear() }
        }
        if (cur.isNotEmpty()) out += cur.toString()
        return out
    }

    /** Topic keywords from a free-text title string (no '#' markers needed). */
    fun words(title: String): List<String> =
        letterRuns(title.lowercase().replace(Regex("#[^\\s#]+"), " "))
            .map { stripParticle(it) }
            .filter { w ->
                w.length >= 2 && w !in GENERIC && w !in STOP
                    && w.any { c -> !c.isDigit() } // drop pure numbers
            }
            .distinct().take(12)

    private fun stripParticle(w: String): String {
        // Only attempt for Korean text; suffixed postpositions.
        if (w.any { it.code in 0xAC00..0xD7A3 }) {
            for (p in PARTICLES) {
                // At least two characters must remain; multi-character particles come first so
                // "으로" is removed whole rather than just "로".
                if (w.length > p.length + 1 && w.endsWith(p)) return w.dropLast(p.length)
            }
        }
        return w
    }

    /** Time-of-day / weekday bucket key, e.g. "wdm" (weekday morning). */
    fun bucket(): String {
        val h = Sys.hour()
        val parts = Sys.today().split('-').mapNotNull { it.toIntOrNull() }
        val dow = if (parts.size == 3) {
            // Sakamoto's algorithm:
            val t = intArrayOf(0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4)
            var y = parts[0]; if (parts[1] < 3) y -= 1
            // Jan and Feb count as months of the previous year here; the result is 0 for Sunday
            // through 6 for Saturday.
            (y + y / 4 - y / 100 + y / 400 + t[parts[1] - 1] + parts[2]) % 7 // 0=Sun
        } else 1
        // Hours 0 to 5 fall into the night bucket.
        val part = when { h in 6..11 -> "m"; h in 12..17 -> "a"; h in 18..23 -> "e"; else -> "n" }
        return if (dow == 0 || dow == 6) "we$part" else "wd$part"
    }

    /** A committed search is strong intent — adds a weight-capped nudge. */
    fun searched(store: Store, q: String) {
        val ws = words(q).take(5); if (ws.isEmpty()) return
        val b = bucket()
        store.taste.update { t ->
            val kw = t.kw.toMutableMap().apply {
                // A negative weight is lifted to zero first, so a search overrides a past dislike;
                // the 4.0 cap sits below the 10.0 cap used by learn.
                for (w in ws) this[w] = (maxOf(0.0, this[w] ?: 0.0) + 0.6).coerceAtMost(4.0)
            }
            val kt = t.kwTime[b]?.toMutableMap() ?: mutableMapOf()
            for (w in ws) kt[w] = ((kt[w] ?: 0.0) + 0.4).coerceAtMost(4.0)
            t.copy(kw = kw, kwTime = t.kwTime + (b to kt))
        }
    }

    /**
     * Engagement score from the watched fraction: a quick bounce is negative,
     * rewatches (2x and more) push it higher; likes and dislikes shift it.
     */
    fun engagement(watched: Double, length: Double, liked: Boolean = false, disliked: Boolean = false): Double {
        // Clamping to 1 avoids dividing by zero for unknown lengths.
        val len = length.coerceAtLeast(1.0)
        val pct = watched.coerceAtLeast(0.0) / len
        var e = when {
            // Under 2 seconds counts as a bounce whatever the length.
            watched < 2.0 || pct < 0.15 -> -0.8 // bounced almost instantly
            pct < 0.5 -> 0.2
            pct < 0.85 -> 0.6
            else -> // 85%+ complete; rewatches push above 1
                1.0 + 0.5 * minOf(3, if (pct >= 2.0) pct.toInt() - 1 else 0)
        }
        if (liked) e += 2.0
        if (disliked) e -= 3.0
        return e
    }

    /** Fade old weights (0.98/day) so taste tracks the present. */
    private fun decayed(t: Taste): Taste {
        val prev = if (t.decayed == 0L) now() else t.decayed
        val days = (now() - prev) / 86_400.0
        // Under six hours since the last decay nothing fades; the first call only stamps the time,
        // so existing weights start decaying from then.
        if (days < 0.25) return if (t.decayed == 0L) t.copy(decayed = now()) else t
        // Fractional days decay smoothly, e.g. a week gives 0.98^7 ≈ 0.87 and thirty days about
        // 0.55.
        val f = DECAY.pow(days)
        // Weights whose magnitude falls below 0.05 are dropped entirely.
        val ch = t.ch.mapValues { it.value * f }.filterValues { abs(it) >= 0.05 }
        val kw = t.kw.mapValues { it.value * f }.filterValues { abs(it) >= 0.05 }
        val kwTime = t.kwTime.mapValues { day -> day.value.mapValues { it.value * f }.filterValues { abs(it) >= 0.05 } }
        return t.copy(ch = ch, kw = kw, kwTime = kwTime, decayed = now())
    }

    /**
     * Learn from one video. The channel gets the full engagement score, topic
     * tokens and title words a damped share.
     */
    fun learn(
        store: Store, v: Video, keywords: List<String>, watched: Double, length: Double,
        liked: Boolean = false, disliked: Boolean = false, markSeen: Boolean = false
    ) {
        val e = engagement(watched, length, liked, disliked)
        val kws = tokens(v.title, keywords)
        // Free-text title words that aren't already topic tokens.
        val titleWords = words(v.title).filter { it !in kws }
        val b = bucket()
        store.taste.update { pre ->
            val t = decayed(pre)
            val ch = t.ch.toMutableMap(); val names = t.names.toMutableMap()
            // Only channel ids with this prefix get a weight or a stored name.
            if (v.channelId.startsWith("UC")) {
                ch[v.channelId] = ((ch[v.channelId] ?: 0.0) + e).coerceIn(-CAP, CAP)
                names[v.channelId] = v.author.take(100)
            }
            val kw = t.kw.toMutableMap()
            // With e = 1.0 (full watch) the channel gains 1.0, tokens 0.5, title words 0.2 and the
            // time bucket 0.4.
            for (k in kws) kw[k] = ((kw[k] ?: 0.0) + e * 0.5).coerceIn(-CAP, CAP)
            // Title words count too, at a lower share (0.2).
            for (k in titleWords) kw[k] = ((kw[k] ?: 0.0) + e * 0.2).coerceIn(-CAP, CAP)
            val kt = t.kwTime[b]?.toMutableMap() ?: mutableMapOf()
            for (k in kws + titleWords) kt[k] = ((kt[k] ?: 0.0) + e * 0.4).coerceIn(-CAP, CAP)
            val seen = if (markSeen) {
                val s = t.seen + (v.id to now())
                if (s.size > 3000) s.entries.sortedByDescending { it.value }.take(3000).associate { it.key to it.value } else s
            } else t.seen
            // Trim maps so they never grow without bound.
            fun trim(m: MutableMap<String, Double>, cap: Int) =
                if (m.size > cap) m.entries.sortedByDescending { kotlin.math.abs(it.value) }.take(cap).associate { it.key to it.value } else m
            // Trimming ranks by absolute weight, so strong dislikes survive as well as strong
            // likes.
            val capped = trim(ch, 400); val capKw = trim(kw, 900)
            // Keep names only for channels still in the weight map.
            val prunedNames = names.filterKeys { it in capped }.toMutableMap()
            // Only the current bucket's map is trimmed; other buckets keep their size until decay
            // drops small values.
            t.copy(ch = capped, kw = capKw, kwTime = t.kwTime + (b to trim(kt, 150)), seen = seen, names = prunedNames)
        }
    }

    /** Bump a channel directly (pin, dislike, "not interested"). */
    fun nudgeChannel(store: Store, channelId: String, name: String, by: Double) {
        store.taste.update { t ->
            t.copy(
                ch = t.ch + (channelId to ((t.ch[channelId] ?: 0.0) + by).coerceIn(-CAP, CAP)),
                names = t.names + (channelId to name)
            )
        }
    }

    /** Onboarding topic picks seed a strong topic prior so cold-start isn't blank. */
    fun pickTopics(store: Store, topics: List<String>) {
        store.taste.update { t ->
            val kw = t.kw.toMutableMap()
            for (k in topics) {
                val key = k.lowercase()
                // Raises a topic to at least 2.0 but never lowers a stronger existing weight.
                kw[key] = maxOf(kw[key] ?: 0.0, 2.0)
            }
            t.copy(kw = kw)
        }
    }

    /**
     * Cache a watched video's related videos (up to 20, no shorts or live).
     * Capped to the 40 most recent sources so the taste blob can't grow without bound.
     */
    fun rememberRelated(store: Store, id: String, related: List<Video>) {
        store.taste.update { t ->
            val rel = (t.related - id) +
                (id to related.filter { !it.short && !it.live }.take(20).map { it.meta() })
            t.copy(
                related = if (rel.size > 40) rel.entries.toList().takeLast(40).associate { it.key to it.value }
                else rel
            )
        }
    }

    /** "Not interested" on a video or its whole channel. */
    fun notInterested(store: Store, v: Video, channel: Boolean) {
        store.taste.update { t ->
            if (channel) {
                // A block: hide the channel and set its weight to the floor.
                t.copy(
                    ch = t.ch + (v.channelId to -10.0),
                    hiddenChannels = (t.hiddenChannels + v.channelId).distinct().takeLast(500)
                )
            } else {
                // Hide that one video; only a small dent to its channel's weight.
                t.copy(
                    ch = if (v.channelId.isEmpty()) t.ch else t.ch + (v.channelId to
                        ((t.ch[v.channelId] ?: 0.0) - 1.5).coerceIn(-CAP, CAP)),
                    hiddenVideos = (t.hiddenVideos + v.id).distinct().takeLast(2000)
                )
            }
        }
    }

    /** Reset all learned taste. */
    fun reset(store: Store) { store.taste.update { Taste() } }
}
