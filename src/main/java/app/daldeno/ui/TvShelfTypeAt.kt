/*
 * Turns an item-based content-type function into an index-based one through items.
 */
package app.daldeno.ui

import app.daldeno.engine.Video

class TvShelfTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Video>
) : kotlin.Function1<Int, Any?> {
    override operator fun invoke(i: Int) = contentType(items[i])
}
