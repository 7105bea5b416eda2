package app.daldeno.rec

// popular search for a discover query, cached as a pool for an hour
internal suspend fun Recommender.discoverCands(q: String): List<Cand> = pool("disc:$q", 3600L) { discoverPopSearch(q) }
