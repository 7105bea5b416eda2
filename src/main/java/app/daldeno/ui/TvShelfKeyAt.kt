/*
 * Turns an item-based key function into an index-based one through items.
 */
package app.daldeno.ui

import app.daldeno.engine.Video

class TvShelfKeyAt(
    private val key: Function1<Any, Any?>,
    private val items: List<Video>
) : kotlin.Function1<Int, Any?> {
    override operator fun invoke(i: Int) = key(items[i])
}
