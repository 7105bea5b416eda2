/*
 * Turns a lazy-list index into a row key built from that index and its lyric line.
 */
package app.daldeno.ui

import app.daldeno.engine.Lyrics

/** Ключ строки: `key(index, items[index])`. */
    internal class LyricsItemKey(
        private val key: (Int, Lyrics.Line) -> Any,
        private val items: List<Lyrics.Line>,
    ) : (Int) -> Any {
        override fun invoke(index: Int): Any = key(index, items[index])
    }
