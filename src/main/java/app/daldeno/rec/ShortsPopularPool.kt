package app.daldeno.rec

/** Popular Shorts via a "#shorts" search, cached for half an hour. */
internal suspend fun Recommender.shortsPopularPool(): List<Cand> =
    pool("spop", 1800) {
        // Tagged "pop" and passes no keyword, unlike the keyword pool.
        search("#shorts", "pop", null, true)
    }
