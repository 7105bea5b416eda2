/*
 * Immutable holder of imported data, with each collection defaulting to empty.
 */
package app.daldeno.data

data class Imported(
    val format: String?,
    val subs: Map<String, Sub> = emptyMap(),
    val hist: List<Meta> = emptyList(),
    val playlists: List<Pair<String, List<Meta>>> = emptyList(),
    val wl: List<Meta> = emptyList(),
    val likes: List<Meta> = emptyList(),
    val dislikes: List<String> = emptyList(),
    val pos: Map<String, List<Long>> = emptyMap(),
    val groups: List<Pair<String, List<String>>> = emptyList(),
) {
    /**
     * Only five collections are checked, so an instance holding just dislikes, pos or groups still
     * counts as empty.
     */
    val empty get() = subs.isEmpty() && hist.isEmpty() && playlists.isEmpty() && wl.isEmpty() && likes.isEmpty()
}
