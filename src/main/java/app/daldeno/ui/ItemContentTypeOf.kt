/*
 * Maps a list index to the content type computed for the video there.
 */
package app.daldeno.ui

import app.daldeno.engine.Video

private class ItemContentTypeOf(
    private val contentType: (Video) -> Any?,
    private val items: List<Video>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
