package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable

/** Lays out the settings list: rows are grouped into cards under category headers,
 *  filtered by the selected category or, while searching, by the query terms.
 *  When [starts] is given, it records the list index where each category begins. */
class Rows(
    val scope: LazyListScope, val cat: String?, val q: String,
    val tv: Boolean, private var n: Int, val starts: MutableMap<String, Int>?,
) {
    private var lastCat: String? = null
    var count = 0
    private var card = Card().also { starts?.clear() }
    private var afterHead = false

    private class Card { var size = 0 }

    /** One row. A category that does not match the selected one, or a query term that is
     *  not part of [words], gives nothing. */
    fun row(c: String, words: String, content: @Composable () -> Unit) {
        if (q.isEmpty()) { if (cat != null && c != cat) return }
        else {
            // Every non-blank term must appear, ignoring case; a query of only spaces has no
            // terms, so every row matches.
            val hit = q.split(' ').filter { it.isNotBlank() }.all { words.contains(it, ignoreCase = true) }
            if (!hit) return
        }
        count++
        enter(c)
        add(content)
    }

    /** A header that is not a row: it belongs to the page, never to the search. */
    fun group(c: String, title: String) {
        if (q.isNotEmpty()) return
        if (cat != null && c != cat) return
        enter(c)
        head { Group(title) }
    }

    private fun enter(c: String) {
        // With a category selected, no category headers are added.
        if (cat != null || c == lastCat) return
        lastCat = c
        card = Card()
        // Recorded before the header is added, so the index points at the header itself.
        starts?.set(c, n)
        val title = catTitle(c)
        // On TV the category header is a plain group title; elsewhere it carries its icon.
        if (tv) head { Group(title) }
        else { val icon = catIcon(c); head { CatHead(icon, title) } }
    }

    /** A header item; the rows after it start a new card. */
    private fun head(content: @Composable () -> Unit) {
        n++
        scope.item(null, null) { content() }
        card = Card(); afterHead = true
    }

    private fun add(content: @Composable () -> Unit) {
        // Each item keeps this card, whose size keeps growing as later rows join, so the
        // last-in-card check sees the final size when the item composes.
        val card = card; val at = card.size; card.size += 1
        afterHead = false
        n++
        scope.item(null, null) { Piece(tv, at == 0, at == card.size - 1, content) }
    }
}
