/*
 * Turns a video's caption lines into keywords, key moments and, when asked, automatic chapters,
 * then shows them in a collapsible card under the player. Smart.analyze groups caption lines into
 * short windows, scores each term by how often it occurs and how many windows it appears in, and
 * takes all three outputs from those scores. SmartCard loads the caption lines through
 * captionLines, runs the analysis on a background dispatcher, keeps the result in smartCache by
 * video id, and passes any chapters to the playback state. Taps in the card seek the player, open
 * the transcript search, or filter the caption lines by the typed text.
 */
package app.daldeno.ui

import app.daldeno.engine.Chapter
import app.daldeno.engine.Vtt
import app.daldeno.engine.isWordChar
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.sqrt
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Net
import app.daldeno.engine.Stream
import app.daldeno.engine.Video
import app.daldeno.engine.YouTube
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Altyazılardan otomatik çıkarım: anahtar kelimeler, önemli anlar, bölümler —
 * hepsi gerçek metinden, offline. Durak kelime listesi en sık geçen ama tek
 * başına bir şey ifade etmeyen kelimeleri eler. Bölüm isimleri o bölümdeki
 * metnin en ağırlıklı kelimelerinden oluşur.
 */
object Smart {
    /**
     * ms is the start of the chosen caption window; text is that window's text, cut short when it
     * is long.
     */
    data class Moment(val ms: Long, val text: String)
    /**
     * keywords holds at most 8 terms, best first; moments are in time order; chapters is either
     * empty or has at least three entries.
     */
    data class Result(
        val keywords: List<String>,
        val moments: List<Moment>,
        val chapters: List<Chapter>,
    )

    /**
     * Terms in this set are checked after particle trimming, so a word is dropped only if its
     * trimmed form is listed here.
     */
    private val STOP = setOf(
        "the", "and", "for", "you", "that", "this",
        "with", "are", "was", "but", "not", "have", "has", "had", "they", "them", "his", "her", "she", "", "its",
        "", "our", "your", "from", "what", "when", "where", "which", "who", "how", "all", "any", "can", "could",
        "would", "should", "will", "just", "like", "", "", "", "", "okay", "", "really", "very",
        "about", "there", "here", "then", "than", "into", "out", "get", "got", "going", "gonna", "", "think",
        "one", "two", "also", "some", "more", "now", "well", "right", "because", "been", "being", "were", "did",
        "does", "doing", "", "", "", "you're", "that's", "let's", "there's", "music", "applause",
        "laughter", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "\ub124\ub124", "",
        "",
    )

    // Hangul ile başlayan kelimelerin sonundan kırpılan ekler
    private val PARTICLES = listOf("", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "")

    /** metni küçük harfli, anlamlı kelimelere ayırır (yalnız rakamdan oluşanları, kısa ve durak kelimeleri eler) */
    private fun words(text: String): List<String> =
        splitWords(text.lowercase())
            .mapNotNull { raw ->
                val word = raw.trim(*charArrayOf())
                /**
                 * Tokens shorter than two characters and all-digit tokens such as "2024" never
                 * count as terms.
                 */
                if (word.length < 2 || word.all { it.isDigit() }) return@mapNotNull null
                // Hangul kelimelerde, en az iki harf kök bırakan ilk eki at
                val core = if (word.first().let { it.code in 0xAC00..0xD7A3 } && word.length >= 3) {
                    // Suffixes are tried in list order and the first match wins, but only if at
                    // least two characters stay in front of it.
                    val cut = PARTICLES.firstOrNull { suffix -> word.endsWith(suffix) && word.length - suffix.length >= 2 }
                    if (cut != null) word.dropLast(cut.length) else word
                } else word
                if (core.length < 2 || core in STOP) return@mapNotNull null
                /**
                 * Latin words need three letters, so "go" is dropped while a two-character Hangul
                 * word is kept.
                 */
                if (core.first() in 'a'..'z' && core.length < 3) null else core
            }

    /** kelime karakterleri ve kesme işareti dışındaki her karakterde böler */
    private fun splitWords(s: String): List<String> {
        // The apostrophe counts as a word character, so "you're stop!" splits into ["you're",
        // "stop"] and the first token can match its stop-list entry whole.
        val list = ArrayList<String>()
        val builder = StringBuilder()
        for (c in s) {
            if (!isWordChar(c) && c != '\'') {
                if (builder.isNotEmpty()) {
                    list += builder.toString()
                    builder.clear()
                }
            } else {
                builder.append(c)
            }
        }
        // Flushes the last token, because a string that ends mid-word never reaches a separator.
        if (builder.isNotEmpty()) list += builder.toString()
        return list
    }

    /**
     * With fewer than 8 caption lines all three lists come back empty. Otherwise the steps run in
     * this order: windows, terms, counts, keywords, weights, moments, chapters. Every later step
     * reads the window list and the df map built first.
     */
    fun analyze(lines: List<Vtt.Line>, lengthMs: Long, wantChapters: Boolean): Result {
        if (lines.size < 8) return Result(emptyList(), emptyList(), emptyList())

        // en fazla ~18 sn süren ya da cümle sonunda kapanan pencerelere grupla
        val groups = ArrayList<Win>()
        // Skips a line whose text matches the previous kept line exactly, so captions that repeat
        // the same text do not count twice.
        var previous = ""
        var current: Win? = null
        lines.forEach { line ->
            val text = line.text.replace('\n', ' ').trim()
            if (text.isEmpty() || text == previous) return@forEach
            previous = text
            // A new window opens only when none is open, and it is added to groups at once, so
            // later appends change the same object.
            val open = current ?: Win(line.startMs, line.endMs).also { groups += it; current = it }
            val windowMs = 18_000L // ~18 sn'lik pencereler
            if (open.text.isNotEmpty()) open.text.append(' ')
            open.text.append(text)
            open.end = line.endMs
            // The line that goes past the limit stays in the window and then closes it. For
            // example, a window starting at 10_000 ms closes after a line ending at 28_500 ms,
            // because 18_500 > 18_000.
            if (line.endMs - open.start > windowMs ||
                text.endsWith('.') || text.endsWith('?') || text.endsWith('!') || text.endsWith('。')) {
                current = null
            }
        }
        // Terms are computed once per window here; the keyword, moment and chapter steps all reuse
        // them.
        groups.forEach { it.terms = words(it.text.toString()) }

        // ── TF·IDF benzeri skor (pencereler = döküman) ────────────────────────────
        val n = groups.size.toDouble()
        // df counts each term at most once per window (note the toSet below), while tf counts
        // every occurrence.
        val df = HashMap<String, Int>()    // kaç pencerede geçiyor → IDF
        val tf = HashMap<String, Int>()    // toplamda
        groups.forEach { w ->
            w.terms.forEach { tf[it] = (tf[it] ?: 0) + 1 }
            w.terms.toSet().forEach { df[it] = (df[it] ?: 0) + 1 }
        }
        // A keyword must occur at least 3 times and appear in fewer than 60% of windows. With 20
        // windows, df must be below 12. Ranking uses total count × idf.
        val keywords = tf.filter { it.value >= 3 && (df[it.key] ?: 0) < n * 0.6 }
            .entries.sortedByDescending { it.value * idf(n, df, it.key) }
            .map { it.key }
            .take(8)

        // ── her kelimenin ağırlığı: log(1 + toplam geçiş) × IDF
        val weight = tf.entries.associate { (term, count) ->
            term to (ln(1.0 + count) * idf(n, df, term))
        }

        // A non-positive length falls back to the end time of the last window.
        val totalMs = lengthMs.takeIf { it > 0 } ?: groups.last().end
        // One moment per 14 windows, clamped to 3..6. For example, 50 windows give 3 moments and
        // 100 give 6.
        val momentCount = (groups.size / 14).coerceIn(3, 6)
        // Chosen moments must start at least this far apart. A 600_000 ms video with 3 moments
        // needs 600_000 / 4.8 = 125_000 ms between them.
        val spacingMs = totalMs / (momentCount * 1.6)

        // seçilecek pencereler: yeterince uzun, kelime olarak en zengin olanlar
        val ranked = groups
            .filter { it.text.length >= 25 }
            .map { w ->
                val unique = w.terms.toSet()
                // Each distinct term counts once, so repeating one word does not raise the score.
                val sum = unique.sumOf { weight[it] ?: 0.0 }
                // Dividing by √(terms + 4) stops long windows from winning on length alone; the +4
                // keeps very short windows from jumping ahead.
                val score = if (unique.isEmpty()) 0.0 else sum / sqrt(w.terms.size.toDouble() + 4)
                w to score
            }
            .sortedByDescending { it.second }

        // Greedy pick: take windows from best to worst score, skipping any that start too close to
        // one already taken.
        val chosen = ArrayList<Win>()
        for ((win, _) in ranked) {
            if (chosen.size >= momentCount) break
            // When the spacing rejects too many windows, fewer than momentCount moments remain.
            if (chosen.all { abs(it.start - win.start) >= spacingMs }) chosen += win
        }

        // Moments are picked by score but shown in time order.
        val moments = chosen.sortedBy { it.start }.map { w ->
            // cümleyi temiz kısalt
            val clip = w.text.toString().let {
                // Text longer than 160 characters is cut to its first 157, with trailing spaces
                // removed.
                if (it.length > 160) it.take(157).trimEnd() + "" else it
            }
            Moment(w.start, clip)
        }

        // ── bölümler: süreyi eşit parçalara böl, her sınırı yakınındaki en uzun
        // sessizliğe kaydır; başlık o bölümün en ağırlıklı iki kelimesi.
        val shouldTryChapters = wantChapters &&
            totalMs >= 6 * 60_000 && groups.size >= 20
        // Chapters are tried only when asked for, for videos of at least 6 minutes, and with at
        // least 20 windows.
        val tentative: List<Pair<Long, String>> =
            if (!shouldTryChapters) emptyList()
            else {
                // One chapter per 4 minutes, clamped to 3..8. For example, 1_800_000 ms gives 7.
                val chapterCount = (totalMs / 240_000).toInt().coerceIn(3, 8)
                // boundary adayı: yaklaşık konumun ±minSpacing'i içinde, sessizlik en uzun olan cümle
                val starts = ArrayList<Int>().apply { add(0) }
                // Each inner boundary k is placed near k/chapterCount of the total length; window
                // 0 always starts the first chapter.
                for (k in 1 until chapterCount) {
                    val target = k * totalMs / chapterCount
                    // For 1_800_000 ms and 7 chapters, a candidate must start within about 102_857
                    // ms of the target.
                    val minSpacing = totalMs / (chapterCount * 2.5) // boundaries can't crowd each other
                    var best = -1; var bestGap = -1L
                    for (i in 1 until groups.size) {
                        if (abs(groups[i].start - target) > minSpacing) continue
                        // The gap is the silence between window i and the one before it. The
                        // strict > keeps the earliest window when gaps tie.
                        val gap = groups[i].start - groups[i - 1].end
                        if (gap > bestGap) { bestGap = gap; best = i }
                    }
                    // A boundary is kept only if it comes after the last one. This drops a -1 (no
                    // candidate found) and repeats, so each subList below is non-empty.
                    if (best > (starts.lastOrNull() ?: 0)) starts += best
                }
                // Each chapter runs from its start index up to the next start, and the last one
                // runs to the end of groups.
                starts.mapIndexed { k, from ->
                    val to = starts.getOrElse(k + 1) { groups.size }
                    val section = groups.subList(from, to)
                    val counts = HashMap<String, Int>()
                    section.forEach { it.terms.forEach { t -> counts[t] = (counts[t] ?: 0) + 1 } }
                    // The title uses up to two terms that occur at least twice in the section,
                    // ranked by section count × whole-video idf. If none qualify, it uses the
                    // start of the section's first window.
                    val label = counts.entries.filter { it.value >= 2 }
                        .sortedByDescending { it.value * idf(n, df, it.key) }
                        .map { it.key }.take(2)
                        .joinToString("") { word -> word.replaceFirstChar { it.uppercase() } }
                        .ifEmpty { section.first().text.toString().split(*charArrayOf()).take(5).joinToString(" ") }
                    (if (k == 0) 0L else groups[from].start) to label
                }
            }
        // The first chapter is placed at 0 ms, so the list always covers the video from its start.
        val chapters = tentative.map { (ms, title) -> Chapter(title, ms) }

        // Dropped boundaries can leave fewer than three chapters, and then none are returned.
        return Result(keywords, moments, if (chapters.size >= 3) chapters else emptyList())
    }

    /**
     * Always positive because of the +1. With n = 20 and df = 5, it gives ln(5) ≈ 1.61. A term
     * missing from df counts as df = 1.
     */
    private fun idf(n: Double, df: HashMap<String, Int>, term: String): Double =
        ln(n / (df[term] ?: 1) + 1.0)

    /**
     * start is fixed when the window opens; end and text grow as lines are added; terms is filled
     * in once grouping is done.
     */
    private class Win(val start: Long, var end: Long, val text: StringBuilder = StringBuilder()) {
        var terms: List<String> = emptyList()
    }
}

/**
 * Keyed by video id, and nothing here removes entries, so a result outlives the card's remembered
 * state.
 */
private val smartCache = HashMap<String, Smart.Result>()

/**
 * Picks a caption track, builds its URL, and returns stored lines for that URL if there are any.
 * Otherwise it downloads and parses them. It returns null when no track is chosen or when the
 * download or parse fails.
 */
suspend fun captionLines(app: AppState, s: Stream): List<Vtt.Line>? {
    val choice = app.playback.captionChoice(s) ?: return null
    val url = YouTube.captionUrl(choice.first, choice.second)
    transcripts[url]?.let { return it }
    val body = runCatching { Net.get(url) }.getOrNull() ?: return null
    // Only a successful parse is stored, so a failed load is tried again on the next call.
    return runCatching { Vtt.lines(body) }.getOrNull()?.also { transcripts[url] = it }
}

@Composable
fun SmartCard(app: AppState, v: Video) {
    // The whole card is hidden when the smart setting is off.
    if (!app.store.settings.value.smart) return
    val stream = app.playback.stream
    // The card is shown only while the loaded stream belongs to this video and has captions.
    if (stream == null || stream.id != v.id || stream.captions.isEmpty()) return

    // The state resets when the video id changes and starts from any cached result, so going back
    // to a video skips the analysis.
    var result by remember(v.id) { mutableStateOf(smartCache[v.id]) }
    var expanded by remember(v.id) { mutableStateOf(false) }
    var lines by remember(v.id) { mutableStateOf(listOf<Vtt.Line>()) }
    var find by remember(v.id) { mutableStateOf("") }

    // Runs again whenever the video id or the stream object changes.
    LaunchedEffect(v.id, stream) {
        captionLines(app, stream)?.let { lines = it }
        // A cached result is not analysed again; only its chapters are sent to the player once
        // more.
        val current = result
        if (current != null) {
            // Already analysed: only hand its chapters to the player again.
            if (current.chapters.isNotEmpty()) app.playback.setAutoChapters(v.id to current.chapters)
            return@LaunchedEffect
        }
        val subs = captionLines(app, stream) ?: return@LaunchedEffect
        // The video's own length is preferred over the stream's, in milliseconds. If both are
        // zero, the value is 0 and analyze falls back to the last window's end.
        val dur = (v.lengthSec.takeIf { it > 0 } ?: stream.lengthSec) * 1000L
        // Whether the video has no chapters of its own.
        val noOwnChapters = app.playback.chapters.isEmpty()
        // Scoring runs on the Default dispatcher so that large caption sets do not block the UI
        // thread.
        val fresh = withContext(Dispatchers.Default) {
            Smart.analyze(subs, dur, noOwnChapters)
        }
        // The cache is written before the state so that a later recomposition or remount finds it.
        smartCache[v.id] = fresh
        result = fresh
        // Only give the chapters to the player if it is still on this video.
        if (fresh.chapters.isNotEmpty() && app.playback.video?.id == v.id)
            app.playback.setAutoChapters(v.id to fresh.chapters)
    }

    val smart = result ?: return
    // Nothing is drawn until a result exists, or when it has neither moments nor keywords.
    if (smart.moments.isEmpty() && smart.keywords.isEmpty()) return

    val scheme = MaterialTheme.colorScheme
    // Tints over the theme's own surface, read off the theme that is
    // actually drawing.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        accent.copy(alpha = 0.20f),
                        scheme.surfaceContainer,
                        scheme.surfaceContainer,
                    )
                )
            )
            .padding(16.dp),
    ) {
        // The header row and the subtitle below both toggle expansion.
        Row(
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Sym.psychology.outline, null, Modifier.size(20.dp), tint = accent)
            Spacer(Modifier.width(8.dp))
            Text(
                tr("This video at a glance"),
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            Text(
                tr(if (expanded) "Less" else "More"),
                color = accent,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Text(
            tr("Made on this device from the captions"),
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier
                .padding(top = 2.dp, bottom = 8.dp)
                .clickable { expanded = !expanded },
        )

        // Keywords, each a tap away from the transcript.
        if (smart.keywords.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Collapsed shows up to 5 tags and expanded up to 8, which is also the most
                // analyze returns.
                smart.keywords.take(if (expanded) 8 else 5).forEach { word ->
                    Text(
                        "#$word",
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(scheme.surfaceContainerHighest)
                            // A word opens the transcript on that word.
                            .clickable {
                                // The search word is set before the transcript is requested, so it
                                // opens already filtered.
                                app.playback.transcriptSearch = word
                                app.playback.transcriptAsked = true
                            }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }

        // The key moments, all when expanded, only the first otherwise.
        val moments = if (expanded) smart.moments else smart.moments.take(1)
        // The hint shows only while collapsed and at least one moment exists.
        if (!expanded && moments.isNotEmpty())
            Text(
                tr("Tap to see the key moments and search inside the video"),
                modifier = Modifier.padding(top = 8.dp).clickable { expanded = true },
                color = accent,
                style = MaterialTheme.typography.labelSmall,
            )
        if (moments.isNotEmpty()) {
            Column(
                Modifier.padding(top = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (expanded) Text(tr("Key moments"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                moments.forEach { m ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            durationMs(m.ms),
                            Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(accent)
                                .clickable {
                                    // Seeks first, then starts playback, so playing begins at the
                                    // moment.
                                    app.player.seekTo(m.ms)
                                    app.player.play()
                                }
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = scheme.onPrimary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            m.text,
                            Modifier.weight(1f).clickable {
                                app.player.seekTo(m.ms)
                                app.player.play()
                            },
                            style = MaterialTheme.typography.bodySmall,
                            // Collapsed: two lines. Expanded: four.
                            maxLines = if (expanded) 4 else 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }

        // Find in this video: a local filter over the caption lines, and
        // every hit jumps to its moment.
        if (expanded && lines.isNotEmpty()) {
            // The search box appears only when expanded and once caption lines have loaded.
            OutlinedTextField(
                find,
                { find = it },
                label = { Text(tr("Find in this video")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                shape = RoundedCornerShape(14.dp),
            )
            val q = find.trim()
            // Queries shorter than two characters after trimming show nothing.
            if (q.length >= 2) {
                // Keep only the first hit in each four-second window.
                val hits = lines.filter { it.text.contains(q, ignoreCase = true) }
                    .distinctBy { it.startMs / 4_000 }
                if (hits.isEmpty()) {
                    Text(
                        tr("Not said in this video"),
                        Modifier.padding(top = 6.dp),
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // The count is taken after the 4-second bucketing. Lines at 1_000 and 3_500 ms
                    // count once, but lines at 3_900 and 4_100 ms count twice.
                    Text(
                        tr("Said {n} times").replace("{n}", hits.size.toString()),
                        Modifier.padding(top = 6.dp, bottom = 4.dp),
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Only the first 8 hits are listed, even when the count above is higher.
                    hits.take(8).forEach { hit ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable {
                                    app.player.seekTo(hit.startMs)
                                    app.player.play()
                                }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                durationMs(hit.startMs),
                                Modifier.width(52.dp),
                                color = accent,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            Text(
                                // Flatten line breaks for reading.
                                hit.text.replace('\n', ' '),
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }

        // The note about chapters shows only when the analysis made chapters and the card is
        // expanded.
        if (expanded && smart.chapters.isNotEmpty())
            Text(
                tr("Made {n} chapters for this video: the seek bar shows them").replace("{n}", smart.chapters.size.toString()),
                Modifier.padding(top = 10.dp),
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
    }
}
