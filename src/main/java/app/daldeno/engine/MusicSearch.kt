package app.daldeno.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** All three shelves in parallel. */
private suspend fun CoroutineScope.searchMusic(q: String): MusicResults {
    val da = async { searchArtists(q) }
    val dl = async { searchAlbums(q) }
    val ds = async { searchSongs(q) }
    // Cards of other kinds are dropped before capping.
    val artists = da.await().filter { it.kind == "artist" }.take(6)
    val albums = dl.await().filter { it.kind == "album" }.take(12)
    val songs = ds.await()
    // If reordering throws, songs keep their search order rather than failing the search.
    val ordered =
        runCatching { Music.albumSongsFirst(q, artists, albums, songs) }.getOrDefault(songs)
    return MusicResults(
        artists = artists,
        albums = albums,
        songs = ordered,
    )
}
