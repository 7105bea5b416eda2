/*
 * Maps a list index to a key by applying key to that subscription entry.
 */
package app.daldeno.ui

import app.daldeno.data.Sub

class TvSubsKeyAt(
    private val key: Function1<Any, Any?>,
    private val items: List<Map.Entry<String, Sub>>
) : kotlin.Function1<Int, Any?> {
    override operator fun invoke(i: Int) = key(items[i])
}
