package app.daldeno.engine

/**
 * Client-side filter + sort applied to the items already on screen. Pure data in/out.
 *
 * `sort`: 0 = keep the incoming order, 1 = by view count, 2 = by upload time (both
 * ascending). `minViews`/`maxViews` keep only videos whose view count fits.
 */
data class SearchRefine(
    val sort: Int = 0,
    val minViews: Long? = null,
    val maxViews: Long? = null,
) {
    val ranged get() = minViews != null || maxViews != null
    val active get() = sort != 0 || ranged

    /** Number of active refines (sort and range each count once). */
    val count get() = listOf(sort != 0, ranged).count { it }

    fun apply(items: List<Item>, nowSec: Long): List<Item> {
        // When inactive, the list comes back untouched. Once active, anything that isn't a Video
        // is dropped.
        if (!active) return items
        val videos = items.filterIsInstance<Video>().filter {
            if (ranged) {
                // Unknown view counts don't match an active range rather than slip past it.
                val n = views(it) ?: return@filter false
                // Both bounds are inclusive: minViews 1000 keeps a video with exactly 1000 views.
                if (minViews != null && n < minViews) return@filter false
                if (maxViews != null && n > maxViews) return@filter false
            }
            true
        }
        // With no sort, the filtered videos keep their incoming order.
        if (sort == 0) return videos
        // Any sort value other than 1 orders by upload time.
        val key: (Video) -> Long? = if (sort == 1) { v -> views(v) } else { v -> uploaded(v, nowSec) }
        return videos.sortedWith { a, b ->
            val ka = key(a); val kb = key(b)
            // Unknown keys always sort last. sortedWith is stable, so ties keep the incoming
            // order.
            when {
                ka == null && kb == null -> 0
                ka == null -> 1
                kb == null -> -1
                else -> ka.compareTo(kb)
            }
        }
    }

    companion object {
        /** The precise count when one is known; 0 when the label has no digits at all
         *  (e.g. "No views"); otherwise null. */
        fun views(v: Video): Long? {
            // A zero count is treated as unknown, not as zero views.
            if (v.views > 0) return v.views
            if (v.viewsText.isNotBlank() && v.viewsText.none { it.isDigit() }) return 0
            return null
        }

        // Larger = more recent. Used only to order; unknown sorts last.
        fun uploaded(v: Video, nowSec: Long): Long? {
            if (v.publishedAt > 0) return v.publishedAt
            val ago = ago(v.publishedText)
            // Example: nowSec 10000 and "1 hour ago" give 6400. This only orders correctly against
            // publishedAt if both are on the same seconds scale.
            return if (ago != null) nowSec - ago else null
        }

        /**
         * Parses a relative age label ("2 years ago", "1 month ago") into seconds-ago, or null.
         *
         * A token matches a stem exactly, or starts with it when the stem is at least three
         * characters long or is CJK / Cyrillic, so short Latin stems like "an" or "ay" only
         * match whole tokens.
         */
        fun ago(text: String): Long? {
            // Lowercased so Cyrillic ("2 года") and uppercase-initial labels ("2 Hours") match
            // the same lowercase stems.
            val t = text.lowercase()
            // A pair is skipped if its digits overflow Long or its token matches no stem. The
            // first pair that resolves decides.
            return number.findAll(t).firstNotNullOfOrNull { mm ->
                val n = mm.groupValues[1].toLongOrNull() ?: return@firstNotNullOfOrNull null
                val token = mm.groupValues[2]
                // Example: "2 days ago" gives the token "days", which starts with "day", so the
                // result is 2 × 86400 = 172800. Earlier list entries win.
                units.firstOrNull { (unit, _) ->
                    token == unit || (token.startsWith(unit) &&
                        if (unit.length >= 3 || unit[0].code >= 0x2E80 || unit[0].code in 0x0430..0x044F) true else false)
                }?.let { n * it.second }
            }
        }

        // One digit-run followed by a unit word ("1" "year[s]").
        private val number = Regex("""(\d+)\s*([^\s\d]+)""")
        // (stem, seconds); `ago` uses the first stem in list order that matches a token.
        private val units = listOf(
            // Seconds
            "second" to 1L, "segundo" to 1L, "seconde" to 1L, "sekunde" to 1L, "секунд" to 1L,
            "detik" to 1L, "saniye" to 1L, "초" to 1L, "秒" to 1L,
            // Minutes
            "minute" to 60L, "minuto" to 60L, "minut" to 60L, "минут" to 60L,
            "menit" to 60L, "dakika" to 60L, "분" to 60L, "分" to 60L,
            // Hours
            "hour" to 3600L, "hora" to 3600L, "heure" to 3600L, "stunde" to 3600L, "час" to 3600L,
            "jam" to 3600L, "saat" to 3600L, "시간" to 3600L, "時間" to 3600L, "小时" to 3600L, "小時" to 3600L,
            // Days
            "day" to 86400L, "día" to 86400L, "dia" to 86400L, "jour" to 86400L, "tag" to 86400L,
            "день" to 86400L, "дн" to 86400L, "дня" to 86400L, "hari" to 86400L,
            "gün" to 86400L, "일" to 86400L, "日" to 86400L, "天" to 86400L,
            // Weeks
            "week" to 604800L, "semana" to 604800L, "semaine" to 604800L, "woche" to 604800L,
            "недел" to 604800L, "minggu" to 604800L, "hafta" to 604800L, "주" to 604800L,
            "週" to 604800L, "周" to 604800L,
            // Months
            "month" to 2_592_000L, "mes" to 2_592_000L, "mês" to 2_592_000L, "mois" to 2_592_000L,
            "monat" to 2_592_000L, "месяц" to 2_592_000L, "bulan" to 2_592_000L,
            "ay" to 2_592_000L, "개월" to 2_592_000L, "달" to 2_592_000L,
            "か月" to 2_592_000L, "ヶ月" to 2_592_000L, "ヵ月" to 2_592_000L,
            "个月" to 2_592_000L, "個月" to 2_592_000L,
            // Years
            "year" to 31_536_000L, "año" to 31_536_000L, "ano" to 31_536_000L,
            "an" to 31_536_000L, "ans" to 31_536_000L, "jahr" to 31_536_000L,
            "год" to 31_536_000L, "лет" to 31_536_000L, "tahun" to 31_536_000L,
            "yıl" to 31_536_000L, "년" to 31_536_000L, "年" to 31_536_000L,
        )
    }
}
