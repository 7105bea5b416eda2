/*
 * Pools kwPoolSearch results under key "kw:" plus keyword, with 3600L.
 */
package app.daldeno.rec

internal suspend fun Recommender.kwPool(kw: String): List<Cand> = pool("kw:$kw", 3600L) { kwPoolSearch(kw) }
