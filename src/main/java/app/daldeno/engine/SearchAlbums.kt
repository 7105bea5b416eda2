package app.daldeno.engine

import kotlin.coroutines.cancellation.CancellationException

/**
 * urlDecode turns the %3D escapes into '=' before sending; any failure other than cancellation returns empty.
 */
suspend fun searchAlbums(q: String): List<MusicCard> =
    try { Music.cards(InnerTube.call("search", mapOf("query" to q, "params" to urlDecode(Music.ALBUMS)), Clients.MUSIC)) } catch (e: CancellationException) { throw e } catch (e: Throwable) { emptyList() }
