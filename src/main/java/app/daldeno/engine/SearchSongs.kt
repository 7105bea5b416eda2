/*
 * Song search hands the query unchanged to Music.songsFor and returns its result.
 */
package app.daldeno.engine

suspend fun searchSongs(q: String): List<Song> = Music.songsFor(q)
