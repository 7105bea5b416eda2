/*
 * Holds an artist's display strings, nullable shuffle and radio ids, songs, and shelves pairing a
 * string with a card list.
 */
package app.daldeno.engine

data class ArtistPage(
    val name: String,
    val audience: String,
    val art: String,
    val about: String,
    val shuffleId: String?,
    val radioId: String?,
    val songs: List<Song>,
    val shelves: List<Pair<String, List<MusicCard>>>,
)
