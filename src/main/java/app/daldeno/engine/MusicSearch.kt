/*
 * Runs three searches concurrently, keeps up to six artist and twelve album cards of the right
 * kind, then prefers songs from a card whose title contains the query.
 */
package app.daldeno.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** All three shelves in parallel. */
private suspend fun CoroutineScope.searchMusic(q: String): MusicResults {
    val artistsJob = async { searchArtists(q) }
    val albumsJob = async { searchAlbums(q) }
    val songsJob = async { searchSongs(q) }
    val artists = artistsJob.await().filter { it.kind == "artist" }.take(6)
    val albums = albumsJob.await().filter { it.kind == "album" }.take(12)
    val songs = songsJob.await()
    val ordered =
        runCatching { Music.albumSongsFirst(q, artists, albums, songs) }.getOrDefault(songs)
    return MusicResults(
        artists = artists,
        albums = albums,
        songs = ordered,
    )
}
