package app.daldeno.rec

/** Shorts search for one profile keyword, cached for half an hour. */
internal suspend fun Recommender.shortsKeywordPool(kw: String): List<Cand> =
    pool("skw:$kw", 1800) {
        // Both the cache key and the query come from kw, so each keyword is cached separately.
        search("$kw #shorts", "kw", kw, true)
    }
