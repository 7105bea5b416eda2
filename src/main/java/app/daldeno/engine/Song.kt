/*
 * Holds one song's metadata, and derives a cover image address and a Video from it.
 */
package app.daldeno.engine

data class Song(
    val id: String,
    val title: String,
    val artist: String,
    val artistId: String = "",
    val album: String = "",
    val albumId: String = "",
    val lengthSec: Int = 0,
    val art: String = "",
) {
    /**
     * Builds a thumbnail address from id only when art is empty; whitespace-only art is not empty,
     * so it is kept as is.
     */
    val cover get() = art.ifEmpty { "https://i.ytimg.com/vi/$id/hqdefault.jpg" }
    /** Converts this song into a Video. */
    fun video() = Video(id, title, artist, artistId, lengthSec)
}
