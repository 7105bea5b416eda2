/*
 * Maps a chip index to the key derived from its query string.
 */
package app.daldeno.ui

/** Ключ чипа: `key(items[index])`. */
    internal class MusicHomeKey(
        private val key: (String) -> Any,
        private val items: List<String>,
    ) : (Int) -> Any {
        override fun invoke(index: Int): Any = key(items[index])
    }
