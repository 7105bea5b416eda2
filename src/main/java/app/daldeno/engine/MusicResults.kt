/*
 * One search's artist and album cards, plus its list of songs.
 */
package app.daldeno.engine

data class MusicResults(
    val artists: List<MusicCard>,
    val albums: List<MusicCard>,
    val songs: List<Song>,
)
