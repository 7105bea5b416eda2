package app.daldeno.ui

import app.daldeno.engine.Chapter
import app.daldeno.engine.Vtt
import app.daldeno.engine.isWordChar
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.sqrt

/**
 * Altyazılardan otomatik çıkarım: anahtar kelimeler, önemli anlar, bölümler —
 * hepsi gerçek metinden, offline. Durak kelime listesi en sık geçen ama tek
 * başına bir şey ifade etmeyen kelimeleri eler. Bölüm isimleri o bölümdeki
 * metnin en ağırlıklı kelimelerinden oluşur.
 */
object Smart {
    data class Moment(val ms: Long, val text: String)
    data class Result(
        val keywords: List<String>,
        val moments: List<Moment>,
        val chapters: List<Chapter>,
    )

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
                if (word.length < 2 || word.all { it.isDigit() }) return@mapNotNull null
                // Hangul kelimelerde, en az iki harf kök bırakan ilk eki at
                val core = if (word.first().let { it.code in 0xAC00..0xD7A3 } && word.length >= 3) {
                    val cut = PARTICLES.firstOrNull { suffix -> word.endsWith(suffix) && word.length - suffix.length >= 2 }
                    if (cut != null) word.dropLast(cut.length) else word
                } else word
                if (core.length < 2 || core in STOP) return@mapNotNull null
                if (core.first() in 'a'..'z' && core.length < 3) null else core
            }

    /** kelime karakterleri ve kesme işareti dışındaki her karakterde böler */
    private fun splitWords(s: String): List<String> {
        val list = ArrayList<String>()
        val builder = StringBuilder()
        for (c in s) {
            if (!c.isWordChar() && c != '\'') {
                if (builder.isNotEmpty()) {
                    list += builder.toString()
                    builder.clear()
                }
            } else {
                builder.append(c)
            }
        }
        if (builder.isNotEmpty()) list += builder.toString()
        return list
    }

    fun analyze(lines: List<Vtt.Line>, lengthMs: Long, wantChapters: Boolean): Result {
        if (lines.size < 8) return Result(emptyList(), emptyList(), emptyList())

        // en fazla ~18 sn süren ya da cümle sonunda kapanan pencerelere grupla
        val groups = ArrayList<Win>()
        var previous = ""
        var current: Win? = null
        lines.forEach { line ->
            val text = line.text.replace('\n', ' ').trim()
            if (text.isEmpty() || text == previous) return@forEach
            previous = text
            val open = current ?: Win(line.startMs, line.endMs).also { groups += it; current = it }
            val windowMs = 18_000L // ~18 sn'lik pencereler
            if (open.text.isNotEmpty()) open.text.append(' ')
            open.text.append(text)
            open.end = line.endMs
            if (line.endMs - open.start > windowMs ||
                text.endsWith('.') || text.endsWith('?') || text.endsWith('!') || text.endsWith('。')) {
                current = null
            }
        }
        groups.forEach { it.terms = words(it.text.toString()) }

        // ── TF·IDF benzeri skor (pencereler = döküman) ────────────────────────────
        val n = groups.size.toDouble()
        val df = HashMap<String, Int>()    // kaç pencerede geçiyor → IDF
        val tf = HashMap<String, Int>()    // toplamda
        groups.forEach { w ->
            w.terms.forEach { tf[it] = (tf[it] ?: 0) + 1 }
            w.terms.toSet().forEach { df[it] = (df[it] ?: 0) + 1 }
        }
        val keywords = tf.filter { it.value >= 3 && (df[it.key] ?: 0) < n * 0.6 }
            .entries.sortedByDescending { it.value * idf(n, df, it.key) }
            .map { it.key }
            .take(8)

        // ── her kelimenin ağırlığı: log(1 + toplam geçiş) × IDF
        val weight = tf.entries.associate { (term, count) ->
            term to (ln(1.0 + count) * idf(n, df, term))
        }

        val totalMs = lengthMs.takeIf { it > 0 } ?: groups.last().end
        val momentCount = (groups.size / 14).coerceIn(3, 6)
        val spacingMs = totalMs / (momentCount * 1.6)

        // seçilecek pencereler: yeterince uzun, kelime olarak en zengin olanlar
        val ranked = groups
            .filter { it.text.length >= 25 }
            .map { w ->
                val unique = w.terms.toSet()
                val sum = unique.sumOf { weight[it] ?: 0.0 }
                val score = if (unique.isEmpty()) 0.0 else sum / sqrt(w.terms.size.toDouble() + 4)
                w to score
            }
            .sortedByDescending { it.second }

        val chosen = ArrayList<Win>()
        for ((win, _) in ranked) {
            if (chosen.size >= momentCount) break
            if (chosen.all { abs(it.start - win.start) >= spacingMs }) chosen += win
        }

        val moments = chosen.sortedBy { it.start }.map { w ->
            // cümleyi temiz kısalt
            val clip = w.text.toString().let {
                if (it.length > 160) it.take(157).trimEnd() + "" else it
            }
            Moment(w.start, clip)
        }

        // ── bölümler: süreyi eşit parçalara böl, her sınırı yakınındaki en uzun
        // sessizliğe kaydır; başlık o bölümün en ağırlıklı iki kelimesi.
        val shouldTryChapters = wantChapters &&
            totalMs >= 6 * 60_000 && groups.size >= 20
        val tentative: List<Pair<Long, String>> =
            if (!shouldTryChapters) emptyList()
            else {
                val chapterCount = (totalMs / 240_000).toInt().coerceIn(3, 8)
                // boundary adayı: yaklaşık konumun ±minSpacing'i içinde, sessizlik en uzun olan cümle
                val starts = ArrayList<Int>().apply { add(0) }
                for (k in 1 until chapterCount) {
                    val target = k * totalMs / chapterCount
                    val minSpacing = totalMs / (chapterCount * 2.5) // boundaries can't crowd each other
                    var best = -1; var bestGap = -1L
                    for (i in 1 until groups.size) {
                        if (abs(groups[i].start - target) > minSpacing) continue
                        val gap = groups[i].start - groups[i - 1].end
                        if (gap > bestGap) { bestGap = gap; best = i }
                    }
                    if (best > (starts.lastOrNull() ?: 0)) starts += best
                }
                starts.mapIndexed { k, from ->
                    val to = starts.getOrElse(k + 1) { groups.size }
                    val section = groups.subList(from, to)
                    val counts = HashMap<String, Int>()
                    section.forEach { it.terms.forEach { t -> counts[t] = (counts[t] ?: 0) + 1 } }
                    val label = counts.entries.filter { it.value >= 2 }
                        .sortedByDescending { it.value * idf(n, df, it.key) }
                        .map { it.key }.take(2)
                        .joinToString("") { word -> word.replaceFirstChar { it.uppercase() } }
                        .ifEmpty { section.first().text.toString().split(*charArrayOf()).take(5).joinToString(" ") }
                    (if (k == 0) 0L else groups[from].start) to label
                }
            }
        val chapters = tentative.map { (ms, title) -> Chapter(title, ms) }

        return Result(keywords, moments, if (chapters.size >= 3) chapters else emptyList())
    }

    private fun idf(n: Double, df: HashMap<String, Int>, term: String): Double =
        ln(n / (df[term] ?: 1) + 1.0)

    private class Win(val start: Long, var end: Long, val text: StringBuilder = StringBuilder()) {
        var terms: List<String> = emptyList()
    }
}
