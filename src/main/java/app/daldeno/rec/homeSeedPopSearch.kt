/*
 * Same "pop" search call as discoverPopSearch, here filling the home seed pool.
 */
package app.daldeno.rec

internal suspend fun Recommender.homeSeedPopSearch(q: String) = search(q, "pop", q, false)
