package app.daldeno.engine

/** Sets each track's default flag to whether it is the original-language track.
 *  The list is returned unchanged when no track is marked original. */
internal fun originalFirst(audio: List<Format>): List<Format> {
    if (audio.none { it.audioContent == "original" }) return audio
    return audio.map { it.copy(audioDefault = it.audioContent == "original") }
}
