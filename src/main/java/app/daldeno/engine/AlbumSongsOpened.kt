package app.daldeno.engine

import kotlin.coroutines.cancellation.CancellationException

/**
 * Errors other than cancellation are swallowed, so callers get an empty list instead of an exception.
 */
suspend fun albumSongsOpened(card: MusicCard): List<Song> =
    try { Music.album(card.id).songs } catch (e: CancellationException) { throw e } catch (e: Throwable) { emptyList() }
