@file:JvmName("CommentTranslationsKt")

package app.daldeno.ui

/**
 * True when [text] needs no translation into [lang]. For Korean, text with no
 * letters or with at least half of its letters in Hangul counts as already
 * Korean.
 */
internal fun needsNoTranslation(text: String, lang: String): Boolean {
    if (lang == "ko") {
        var letters = 0
        var hangul = 0
        for (ch in text) {
            if (ch.isLetter()) {
                letters++
                if (isHangul(ch)) hangul++
            }
        }
        // Half is enough: 3 Hangul of 6 letters counts as Korean, 2 of 6 does not.
        return letters == 0 || hangul >= letters * SAME_SCRIPT_SHARE
    }
    // For other languages only a comment with no letters at all — emoji,
    // numbers — is sure to translate to exactly itself.
    return text.none { Character.isLetter(it) }
}

private const val SAME_SCRIPT_SHARE = 0.5

/**
 * Covers precomposed syllables, conjoining jamo and compatibility jamo.
 */
private fun isHangul(ch: Char): Boolean =
    ch in ('\uAC00'..'\uD7A3') || ch in ('\u1100'..'\u11FF') || ch in ('\u3130'..'\u318F')
