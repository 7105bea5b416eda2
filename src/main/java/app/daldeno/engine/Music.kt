package app.daldeno.engine

/** Map a generic Video to a Song. */
fun Video.song(): Song = Song(
    videoId = id,
    name = title,
    artist = author,
    artistId = channelId,
    lengthSeconds = lengthSec,
)
