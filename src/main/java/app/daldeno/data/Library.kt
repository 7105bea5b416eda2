/*
 * Holds the stored library as one immutable value that kotlinx.serialization encodes and decodes
 * as a whole.
 */
package app.daldeno.data

import kotlinx.serialization.Serializable

@Serializable
data class Library(
    val subs: Map<String, Sub> = emptyMap(),
    val hist: List<Meta> = emptyList(),
    val pos: Map<String, List<Long>> = emptyMap(),
    val wl: List<Meta> = emptyList(),
    val likes: List<Meta> = emptyList(),
    val dislikes: List<String> = emptyList(),
    val playlists: Map<String, PlaylistData> = emptyMap(),
    val groups: List<SubGroup> = emptyList(),
)
