/*
 * Fetches a channel's videos with 3600L, drops shorts, and tags the rest "chan".
 */
package app.daldeno.rec

internal suspend fun Recommender.chPoolVideos(cid: String) = feed.channel(cid, 3600L).filterNot { it.short }.map { Cand(it, "chan") }
