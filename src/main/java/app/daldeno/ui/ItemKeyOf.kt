/*
 * Maps a list index to the key computed for the video at it.
 */
package app.daldeno.ui

import app.daldeno.engine.Video

private class ItemKeyOf(
    private val key: (Video) -> Any,
    private val items: List<Video>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
