/*
 * Formats durations, relative ages and compact counts as display text, then joins them into a
 * video's info line. Video.subline calls compact for view counts and ago for publish times.
 * compact picks a number style from L.lang. Translated strings come from tr, with {n} replaced
 * after translation.
 */
package app.daldeno.ui

import app.daldeno.engine.Sys
import app.daldeno.engine.Video
import app.daldeno.engine.oneDecimal
import app.daldeno.engine.pad2

/** mm:ss / h:mm:ss */
fun duration(sec: Int): String {
    // Zero or negative seconds yield an empty string, which callers can treat as "no duration".
    if (sec <= 0) return ""
    val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
    // For example, 3725 gives h=1, m=2 and s=5, so the hour field is shown. Under an hour, minutes
    // are not padded.
    return if (h > 0) "$h:${pad2(m)}:${pad2(s)}" else "$m:${pad2(s)}"
}

/** Milliseconds → m:ss / h:mm:ss. */
fun durationMs(ms: Long): String {
    val sec = (ms / 1000).toInt()
    // Under one second, sec is 0 and duration returns empty, so 999 ms shows "0:00".
    return duration(sec).ifEmpty { "0:00" }
}

/** Relative "x units ago" string from epoch seconds. */
fun ago(epoch: Long): String {
    if (epoch <= 0) return ""
    val diff = Sys.nowMs() / 1000 - epoch
    val (n, unit) = when {
        // maxOf keeps anything under a minute, or a future epoch with a negative diff, at "1
        // minute".
        diff < 3600 -> maxOf(1L, diff / 60) to "minute"
        diff < 86400 -> diff / 3600 to "hour"
        diff < 7 * 86400 -> diff / 86400 to "day"
        diff < 30 * 86400 -> diff / (7 * 86400) to "week"
        // Months are fixed at 30 days and years at 365, so 40 days gives 1 month.
        diff < 365 * 86400 -> diff / (30 * 86400) to "month"
        else -> diff / (365 * 86400) to "year"
    }
    val plural = tr("{n} ${unit}s ago").replace("{n}", n.toString())
    // The plural form is always built, but n == 1 switches to the singular template. For example,
    // a diff of 90000 s is 1 day.
    return if (n == 1L) tr("1 $unit ago") else plural
}

/** Compact count using the active language's suffixes. */
fun compact(n: Long): String = when (L.lang) {
    "pt" -> compactWith(n, " bi", " mi", " mil")
    "de" -> compactWith(n, " Mrd.", " Mio.", " Tsd.")
    "fr" -> compactWith(n, " Md", " M", " k")
    "es" -> compactWith(n, " mil M", " M", " mil")
    "tr" -> compactWith(n, " Mr", " Mn", " B")
    "ru" -> compactWith(n, " млрд", " млн", " тыс.")
    "id" -> compactWith(n, " M", " jt", " rb")
    // zh: mainland form 亿 in place of 億.
    "zh" -> compactJa(n).replace('億', '亿')
    "ko" -> compactKo(n)
    "ja" -> compactJa(n)
    // Hindi/Bengali group by thousand, lakh and crore.
    "hi" -> compactIndic(n, " \u0915\u0970", " \u0932\u093e\u0916", " \u0939\u095b\u093e\u0930")
    "bn" -> compactIndic(n, " \u0995\u09cb\u099f\u09bf", " \u09b2\u09be\u0996", " \u09b9\u09be\u099c\u09be\u09b0")
    else -> compactEn(n)
}

private fun compactEn(n: Long): String = when {
    // The replace drops a trailing ".0", so a value that rounds to 2.0 shows as "2B".
    n >= 1_000_000_000 -> "${oneDecimal(n / 1_000_000_000.0)}B".replace(".0B", "B")
    n >= 1_000_000 -> "${oneDecimal(n / 1_000_000.0)}M".replace(".0M", "M")
    n >= 1_000 -> "${oneDecimal(n / 1_000.0)}K".replace(".0K", "K")
    else -> n.toString()
}

private fun compactKo(n: Long): String = when {
    // From 10억 upward only whole units are shown. For example, 1,500,000,000 gives 15억 and
    // 150,000,000 gives 1.5억.
    n >= 10_0000_0000 -> "${n / 1_0000_0000}억"
    n >= 1_0000_0000 -> "${oneDecimal(n / 1_0000_0000.0)}억".replace(".0억", "억")
    n >= 10_0000 -> "${n / 1_0000}만"
    n >= 1_0000 -> "${oneDecimal(n / 1_0000.0)}만".replace(".0만", "만")
    n >= 1_000 -> "${oneDecimal(n / 1_000.0)}천".replace(".0천", "천")
    else -> n.toString()
}

private fun compactJa(n: Long): String = when {
    n >= 10_0000_0000 -> "${n / 1_0000_0000}億"
    n >= 1_0000_0000 -> "${oneDecimal(n / 1_0000_0000.0)}億".replace(".0億", "億")
    n >= 10_0000 -> "${n / 1_0000}万"
    n >= 1_0000 -> "${oneDecimal(n / 1_0000.0)}万".replace(".0万", "万")
    else -> n.toString()
}

// Decimal comma: "1,2 Md" rather than "1.2 Md"; a trailing ".0" is dropped first.
private fun withSuffix(v: Double, suffix: String): String =
    oneDecimal(v).removeSuffix(".0").replace('.', ',') + suffix

/**
 * Thresholds go by thousands. withSuffix uses a decimal comma, so 1,200,000,000 becomes "1,2"
 * followed by the billion suffix.
 */
private fun compactWith(n: Long, billion: String, million: String, thousand: String): String = when {
    n >= 1_000_000_000 -> withSuffix(n / 1_000_000_000.0, billion)
    n >= 1_000_000 -> withSuffix(n / 1_000_000.0, million)
    n >= 1_000 -> withSuffix(n / 1_000.0, thousand)
    else -> n.toString()
}

private fun indicWithSuffix(v: Double, suffix: String): String =
    oneDecimal(v).removeSuffix(".0") + suffix

private fun compactIndic(n: Long, crore: String, lakh: String, thousand: String): String = when {
    // Crore is 10^7 and lakh is 10^5, so 2,500,000 is 25 lakh. Unlike withSuffix, the dot is kept.
    n >= 1_00_00_000 -> indicWithSuffix(n / 1_00_00_000.0, crore)
    n >= 1_00_000    -> indicWithSuffix(n / 1_00_000.0, lakh)
    n >= 1_000       -> indicWithSuffix(n / 1_000.0, thousand)
    else -> n.toString()
}

/** "author · views · age" line for a video. */
fun Video.subline(calm: Boolean, withAuthor: Boolean = true): String {
    val parts = ArrayList<String>()
    if (withAuthor && author.isNotEmpty()) parts.add(author)
    if (!calm) {
        when {
            // Server-provided viewsText wins over the numeric count. calm omits views entirely.
            viewsText.isNotEmpty() -> parts.add(viewsText)
            views > 0 -> parts.add(tr("{n} views").replace("{n}", compact(views)))
        }
    }
    when {
        // A live video shows LIVE instead of any publish time.
        live -> parts.add(tr("LIVE"))
        publishedText.isNotEmpty() -> parts.add(publishedText)
        publishedAt > 0 -> parts.add(ago(publishedAt))
    }
    return parts.joinToString(" · ")
}
