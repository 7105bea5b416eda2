package app.daldeno.engine

import kotlin.coroutines.cancellation.CancellationException

/**
 * Same request as searchAlbums except for the params filter; failures other than cancellation give empty.
 */
suspend fun searchArtists(q: String): List<MusicCard> =
    try { Music.cards(InnerTube.call("search", mapOf("query" to q, "params" to urlDecode(Music.ARTISTS)), Clients.MUSIC)) } catch (e: CancellationException) { throw e } catch (e: Throwable) { emptyList() }
