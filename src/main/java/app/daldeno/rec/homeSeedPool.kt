/*
 * Pools homeSeedPopSearch results under key "seed:" plus query, with 3600L.
 */
package app.daldeno.rec

internal suspend fun Recommender.homeSeedPool(q: String): List<Cand> = pool("seed:$q", 3600L) { homeSeedPopSearch(q) }
