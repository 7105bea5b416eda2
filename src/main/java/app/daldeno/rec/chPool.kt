package app.daldeno.rec

// a channel's uploads (shorts filtered)
internal suspend fun Recommender.chPool(cid: String): List<Cand> = pool("ch:$cid", 3600L) { chPoolVideos(cid) }
