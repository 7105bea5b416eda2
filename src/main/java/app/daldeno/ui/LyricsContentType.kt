/*
 * Gives every lyric line a null content type.
 */
package app.daldeno.ui

import app.daldeno.engine.Lyrics

/** Content-type строки: всегда null. */
    internal class LyricsContentType(
        private val items: List<Lyrics.Line>,
    ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? {
            // Out-of-range indexes still throw here.
            items[index]
            return null
        }
    }
