/*
 * Maps a chip index to a content type computed from that chip's query string.
 */
package app.daldeno.ui

/** Content-type чипа: `contentType(items[index])`. */
    internal class MusicHomeContentType(
        private val contentType: (String) -> Any?,
        private val items: List<String>,
    ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? = contentType(items[index])
    }
