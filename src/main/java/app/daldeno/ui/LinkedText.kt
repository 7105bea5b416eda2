package app.daldeno.ui

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import app.daldeno.engine.TextLink
import app.daldeno.engine.secondsOf

/** Plain-text URLs (`http://`, `https://` or `www.`), turned into links. */
private val URL = Regex("(https?://|www\\.)[^\\s<>\"]+")

/**
 * Matches `m:ss` or `h:mm:ss`, such as `4:05` or `1:02:03`; a lone `12` or `:05` never matches.
 */
private val TIME = Regex("(\\d{1,2}:)?\\d{1,2}:\\d{2}")

/** Ranges of `#tags`: letters, digits and `_` after a `#` that doesn't follow
 *  a letter, digit, `_`, `#` or `&`. */
private fun tags(text: String): List<IntRange> {
    val out = mutableListOf<IntRange>()
    var i = text.indexOf('#')
    while (i >= 0) {
        val prev = text.getOrNull(i - 1)
        var j = i + 1
        while (j < text.length && (text[j].isLetterOrDigit() || text[j] == '_')) j++
        // `##x` and `&#123;` entity spellings aren't tags
        if (j > i + 1 && (prev == null || !prev.isLetterOrDigit() && prev != '_' && prev != '#' && prev != '&')) {
            out += i..<j
        }
        // Searching from the tag's end means that in `#a#b` the second `#` is seen with `a` before
        // it and is not a tag.
        i = text.indexOf('#', j.coerceAtLeast(i + 1))
    }
    return out
}

/** Timestamps that aren't part of a longer number or time, such as
 *  `12.1:23:45` or `1:23:45:6`. */
private fun times(text: String): List<MatchResult> =
    TIME.findAll(text).filter { m ->
        val before = text.getOrNull(m.range.first - 1)
        // Only the start rejects a `.`, so a time ending a sentence, as in `at 1:23.`, is still
        // linked.
        val after = text.getOrNull(m.range.last + 1)
        (before == null || (!before.isDigit() && before != ':' && before != '.')) &&
            (after == null || (!after.isDigit() && after != ':'))
    }.toList()

@Composable
fun LinkedText(
    text: String,
    app: AppState,
    modifier: Modifier = Modifier,
    entities: List<TextLink> = emptyList(),
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    maxLines: Int = Int.MAX_VALUE,
    /** Called with the second of a tapped timestamp; timestamps are only
     *  linked when this is set. */
    onTimeClick: ((Int) -> Unit)? = null,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    val cs = MaterialTheme.colorScheme
    val hits = ArrayList<Triple<Int, Int, () -> Unit>>()
    // a range is only linked if it doesn't overlap one added before
    fun free(start: Int, end: Int) = hits.none { start < it.second && it.first < end }
    // explicit links first, so they win over found URLs, tags and times
    for (entity in entities) {
        // Ranges are end-exclusive; empty ones and ones past the end of [text] are skipped, so a
        // stale entity list never makes `addLink` run outside the string.
        if (entity.start < entity.end && entity.end <= text.length && free(entity.start, entity.end)) {
            // Keyed on the entity so the same lambda comes back on recomposition, which lets the
            // listener keyed on it further down be reused.
            hits += Triple(entity.start, entity.end, remember(app, entity) { { app.openLink(entity.url) } })
        }
    }
    for (m in URL.findAll(text)) {
        val url = m.value.trimEnd('.', ',', ')', ']', '!', '?', ';', ':', '"', '\'')
        val end = m.range.first + url.length
        if (free(m.range.first, end)) {
            hits += Triple(m.range.first, end, remember(app, url) { { app.openLink(url) } })
        }
    }
    for (r in tags(text)) {
        // IntRange is inclusive, so the exclusive end is `last + 1`.
        if (free(r.first, r.last + 1)) {
            val tag = text.substring(r.first, r.last + 1)
            hits += Triple(r.first, r.last + 1, remember(app, tag) { { app.go(Screen.Search(tag)) } })
        }
    }
    if (onTimeClick != null) {
        for (m in times(text)) {
            if (free(m.range.first, m.range.last + 1)) {
                val sec = secondsOf(m.value)
                hits += Triple(m.range.first, m.range.last + 1, remember(onTimeClick, sec) { { onTimeClick(sec) } })
            }
        }
    }
    val annotated = buildAnnotatedString {
        append(text)
        val styles = TextLinkStyles(SpanStyle(color = cs.primary))
        for ((start, end, action) in hits) {
            val listener = remember(action) { LinkInteractionListener { action() } }
            addLink(LinkAnnotation.Clickable("link", styles, listener), start, end)
        }
    }
    Text(
        annotated, modifier, style = style, maxLines = maxLines,
        overflow = TextOverflow.Ellipsis, onTextLayout = onTextLayout
    )
}

/** Makes [content] selectable, except on iOS, where it is shown as is. */
@Composable
fun SelectableInSheet(app: AppState, content: @Composable () -> Unit) {
    if (app.platform.name == "ios") {
        content()
    } else {
        SelectionContainer { content() }
    }
}
