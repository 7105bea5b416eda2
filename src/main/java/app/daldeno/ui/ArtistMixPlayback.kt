/*
 * Plays the mix fetched for sid in single mode, or an empty list if fetching throws.
 */
package app.daldeno.ui

import app.daldeno.engine.Music

internal suspend fun playArtistMix(app: AppState, sid: String) {
    app.playback.playSongs(runCatching { Music.mix(sid) }.getOrDefault(emptyList()), 0, single = true)
}
