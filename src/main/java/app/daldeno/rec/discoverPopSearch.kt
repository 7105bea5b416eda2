/*
 * Runs the "pop" search for discoverCands, passing the query as first and third argument.
 */
package app.daldeno.rec

internal suspend fun Recommender.discoverPopSearch(q: String) = search(q, "pop", q, false)
