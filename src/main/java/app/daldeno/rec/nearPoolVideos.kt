/*
 * Takes a channel's first six non-short videos as "near" candidates; a null cid throws at the
 * non-null assertion.
 */
package app.daldeno.rec

internal suspend fun Recommender.nearPoolVideos(cid: String?) = feed.channel(cid!!, 3600L).filterNot { it.short }.take(6).map { Cand(it, "near") }
