/*
 * Starts radio playback from the mix fetched for rid, and shows a toast instead when fetching
 * throws or returns no songs.
 */
package app.daldeno.ui

import app.daldeno.engine.Music

internal suspend fun playArtistRadio(app: AppState, rid: String) {
    val songs = runCatching { Music.mix(rid) }.getOrDefault(emptyList())
    if (songs.isEmpty()) app.toast(tr("Couldn't start the radio"))
    else app.playback.playSongs(songs, 0, radio = true)
}
