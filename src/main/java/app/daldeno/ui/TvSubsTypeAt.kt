/*
 * Maps a list index to a content type by applying contentType to that subscription entry.
 */
package app.daldeno.ui

import app.daldeno.data.Sub

class TvSubsTypeAt(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Map.Entry<String, Sub>>
) : kotlin.Function1<Int, Any?> {
    override operator fun invoke(i: Int) = contentType(items[i])
}
