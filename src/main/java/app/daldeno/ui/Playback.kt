package app.daldeno.ui

import app.daldeno.data.SongMeta
import app.daldeno.engine.Song

/**
 * Arguments are positional: lengthSec maps to len, so order must match.
 */
fun Song.meta() = SongMeta(
    id, title, artist, artistId, album, albumId, lengthSec, art,
)
fun SongMeta.song() = Song(
    id, title, artist, artistId, album, albumId, len, art,
)

const val UP_NEXT_MS = 5000L
