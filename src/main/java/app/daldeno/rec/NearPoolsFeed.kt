package app.daldeno.rec

/** Near-channel candidates for the home feed, cached for an hour per channel. */
internal suspend fun Recommender.nearPoolsFeed(cid: String): List<Cand> =
    pool("near:$cid", 3600) { nearChannelBlock(cid) }
