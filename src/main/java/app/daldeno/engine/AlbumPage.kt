/*
 * Holds an album's display strings, artist id and its song list.
 */
package app.daldeno.engine

data class AlbumPage(
    val title: String,
    val subtitle: String,
    val info: String,
    val artist: String,
    val artistId: String,
    val art: String,
    val songs: List<Song>,
)
