/*
 * Helpers for reading loosely shaped JSON responses and the text inside them. parse builds the
 * JsonElement tree with the lenient parser. at walks dotted paths into it, the get* extensions
 * turn whatever a path reaches into strings, numbers, lists or text, and findAll and findFirst
 * search the whole tree for a key. Every navigator and getter takes a nullable receiver, so chains
 * such as at(...).getText() give null or an empty value instead of throwing. countOf and secondsOf
 * turn displayed counts and durations into numbers, and countOf reads InnerTube.hl for some
 * suffixes.
 */
package app.daldeno.engine

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlin.math.round
import kotlin.text.CharCategory
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * ignoreUnknownKeys and isLenient let responses with extra fields or relaxed syntax still parse.
 */
internal val json = Json { ignoreUnknownKeys = true; isLenient = true }

internal fun parse(s: String): JsonElement = json.parseToJsonElement(s)

/* Walk a path of segments where numeric segments index into arrays. */
internal fun JsonElement?.at(path: String): JsonElement? {
    var cur: JsonElement? = this
    // For example, "items.0.title" looks up the key "items", then index 0 of that array, then the
    // key "title".
    for (seg in path.split('.')) {
        // A non-numeric segment on an array, a missing key, an out-of-range index or a primitive
        // reached partway through the path all end the walk with null.
        cur = when (cur) {
            is JsonObject -> cur[seg]
            is JsonArray -> seg.toIntOrNull()?.let { cur?.jsonArray?.getOrNull(it) }
            else -> return null
        } ?: return null
    }
    return cur
}

internal fun JsonElement?.getStr(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
/**
 * Text with a fraction falls back to a double and is truncated, so "3.7" gives 3.
 */
internal fun JsonElement?.getLong(): Long? = getStr()?.toLongOrNull() ?: getStr()?.toDoubleOrNull()?.toLong()
internal fun JsonElement?.getInt(): Int? = getLong()?.toInt()
/**
 * Only content exactly equal to "true" counts, whether it comes from a JSON boolean or a string;
 * anything else, including null, gives false.
 */
internal fun JsonElement?.getBool(): Boolean = getStr() == "true"
internal fun JsonElement?.getArr(): List<JsonElement> = (this as? JsonArray) ?: emptyList()
internal fun JsonElement?.getObj(): JsonObject? = this as? JsonObject

/* InnerTube text fields: {"simpleText":"x"} | {"content":"x"} | {"runs":[{"text":"x"},...]} */
internal fun JsonElement?.getText(): String? {
    // A bare primitive is returned as its own string, and the object forms are tried in the order
    // simpleText, content, runs.
    val o = this as? JsonObject ?: return getStr()
    o["simpleText"].getStr()?.let { return it }
    o["content"].getStr()?.let { return it }
    val runs = o["runs"].getArr()
    // Runs without a text value add nothing, so the pieces still join in order.
    if (runs.isNotEmpty()) return runs.joinToString("") { it.at("text").getStr() ?: "" }
    return null
}

/* Subtrees skipped by default when searching for keys. */
internal val NOISE = setOf(
    "trackingParams",
    "loggingDirectives",
    "menu",
    "menuButton",
    "sheetViewModel",
    "topbar",
    "frameworkUpdates",
    "responseContext",
    "contextMenu",
    "overlay",
    "hotkeyDialog",
    "microformat",
    "playerOverlays",
    "onResponseReceivedEndpoints_unused",
)

/* Collect every value for `key` in a depth-first walk (skipping noise subtrees). */
internal fun JsonElement.findAll(
    key: String, skip: Set<String> = NOISE,
    limit: Int = Int.MAX_VALUE
): List<JsonElement> {
    val out = ArrayList<JsonElement>()
    fun walk(e: JsonElement) {
        // The limit is checked on entry to each walk, so once findFirst has one match every later
        // subtree returns at once.
        if (out.size >= limit) return
        when (e) {
            is JsonObject -> for ((k, v) in e) {
                // A matching key's value is collected but not searched further, so the same key
                // nested inside it is never returned.
                if (k == key) out.add(v) else if (k !in skip) walk(v)
            }

            is JsonArray -> for (v in e) walk(v)
            else -> {}
        }
    }
    walk(this); return out
}

internal fun JsonElement.findFirst(key: String, skip: Set<String> = NOISE): JsonElement? =
    findAll(key, skip, limit = 1).firstOrNull()

/* Letters, digits and combining marks count as word characters. */
internal fun isWordChar(c: Char): Boolean =
    c.isLetterOrDigit() ||
        c.category == CharCategory.NON_SPACING_MARK ||
        c.category == CharCategory.COMBINING_SPACING_MARK ||
        c.category == CharCategory.ENCLOSING_MARK

/* Parse compact count strings with magnitude suffixes into a number; CJK- and Indic-aware. */
internal fun countOf(s: String?): Long {
    if (s.isNullOrBlank()) return 0
    val m =
        Regex("(\\d[\\d.,\\s\u00a0\u202f]*)([a-zа-я]+\\.?)?\\s*([\u0900-\u09ff]+)?\\s*([万萬만亿億억千천]*)", RegexOption.IGNORE_CASE).find(
            s, 0
        ) ?: return 0
    // Spaces, including no-break spaces, are dropped, and trailing separators are trimmed, so "1,2
    // " becomes "1,2".
    val num = m.groupValues[1].replace(Regex("[\\s\u00a0\u202f]"), "").trimEnd('.', ',')
    val suffix = m.groupValues[2].lowercase().replace(Regex("\\."), "")
    // For example, "1.2K" gives suffix "k" and a multiplier of 1000. Any word the table does not
    // list keeps the multiplier at 1.0.
    var mult = when (suffix) {
        "b" -> if (InnerTube.hl.startsWith("tr")) 1_000.0 else 1_000_000_000.0
        "m" -> if (InnerTube.hl.startsWith("id")) 1_000_000_000.0 else 1_000_000.0
        "k", "rb", "mil", "tsd", "тыс" -> 1_000.0
        "jt", "mi", "mn", "mio", "млн" -> 1_000_000.0
        "bi", "md", "mr", "mrd", "milm", "млрд" -> 1_000_000_000.0
        else -> 1.0
    }
    mult *= when (m.groupValues[3]) {
        "\u0915\u0930\u094B\u0921\u093C", "\u0915\u0970", "\u0995\u09CB",
        "\u0915\u0930\u094B\u095C", "\u0995\u09CB\u099F\u09BF" -> 10_000_000.0
        "\u09B2\u09BE", "\u0932\u093E\u0916", "\u09B2\u09BE\u0996", "\u09B2\u09BE\u099F\u09BF" -> 100_000.0
        "\u0939\u091C\u093C\u093E\u0930", "\u09B9\u09BE\u099C\u09BE\u09B0", "\u09B9\u09BE",
        "\u0939\u095B\u093E\u0930", "\u09B9\u09BE\u099F\u09BF" -> 1_000.0
        else -> 1.0
    }
    // Each character multiplies again, so consecutive characters compound.
    for (c in m.groupValues[4]) {
        mult *= when (c) {
            '\u4E07', '\u842C', '\uB9CC' -> 10_000.0
            '\u4EBF', '\u5104', '\uC5B5' -> 100_000_000.0
            '\u5343', '\uCC9C' -> 1_000.0
            else -> 1.0
        }
    }
    var n = when {
        // With no multiplier, commas and dots are treated as thousands separators and removed, so
        // "1,234,567" gives 1234567.
        mult == 1.0 -> num.replace(",", "").replace(".", "").toDoubleOrNull()
        num.contains(',') && num.contains('.') -> {
            // When the comma comes after the dot it is the decimal mark, so "1.234,5 mil" gives
            // 1234.5 × 1000 = 1234500.
            if (num.lastIndexOf(',') > num.lastIndexOf('.')) num.replace(".", "").replace(",", ".")
                .toDoubleOrNull() else num.replace(",", "").toDoubleOrNull()
        }

        // Strict groups of three are thousands, so "1,234" gives 1234. Otherwise the comma is a
        // decimal mark, so "1,5 Mio" gives 1500000.
        num.contains(',') -> if (num.matches(Regex("\\d{1,3}(,\\d{3})+"))) num.replace(
            ",",
            ""
        ).toDoubleOrNull() else num.replace(",", ".").toDoubleOrNull()

        else -> num.toDoubleOrNull()
    } ?: return 0
    // Rounding absorbs floating-point error, for example when 1.1 × 1000 is not exactly 1100.
    return if (mult == 1.0) n.toLong() else round(n * mult).toLong()
}

/* Duration text -> seconds; 0 if any part isn't a number. */
internal fun secondsOf(s: String?): Int {
    if (s.isNullOrBlank()) return 0
    // Each part is folded as base 60, so "1:02:03" gives ((1×60)+2)×60+3 = 3723. A part that is
    // not an integer returns 0 from the whole function.
    return s.trim().split(':').map { it.trim().toIntOrNull() ?: return 0 }.fold(0) { acc, v -> acc * 60 + v }
}
