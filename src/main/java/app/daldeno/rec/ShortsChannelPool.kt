package app.daldeno.rec

/** The channel's Shorts, taken from its video list and cached for an hour. */
internal suspend fun Recommender.shortsChannelPool(cid: String): List<Cand> =
    pool("sch:$cid", 3600) {
        // Keeps only items flagged short, so a channel without Shorts yields an empty list.
        feed.channel(cid, 3600)
            .filter { it.short }
            .map { Cand(it, "chan") }
    }
