/*
 * Returns the songs of the album with the card's id, or an empty list if anything throws.
 */
package app.daldeno.engine

suspend fun albumSongsFirstCard(card: MusicCard): List<Song> =
    try { Music.album(card.id).songs } catch (e: Throwable) { emptyList() }
