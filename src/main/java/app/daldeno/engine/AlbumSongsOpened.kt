package app.daldeno.engine

/**
 * Errors are swallowed, so callers get an empty list instead of an exception.
 */
suspend fun albumSongsOpened(card: MusicCard): List<Song> =
    try { Music.album(card.id).songs } catch (e: Throwable) { emptyList() }
