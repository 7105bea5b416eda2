package app.daldeno.rec

/** A near channel's latest regular uploads, tagged "near". */
internal suspend fun Recommender.nearChannelBlock(cid: String): List<Cand> = nearPoolVideos(cid)
