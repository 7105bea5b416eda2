package app.daldeno.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.daldeno.engine.Sys
import app.daldeno.engine.YouTube

@Composable
private fun SettingsPages(
    state: AppState,
    playback: Playback,
    codec: String,
    codecs: List<String>,
    onMethod: () -> Unit,
) {
    val playerState by state.player.state.collectAsState()
    // An empty page means the top-level list; any other key opens a sub-page, and only the
    // top-level list renders rows here.
    var page by remember { mutableStateOf("") }

    // Quality, codec, playback method, audio, ambient mode and captions.
    val streamRows: @Composable () -> Unit = {
        SheetRow(
            Sym.highQuality.outline, tr("Quality"),
            (if (playerState.height > 0) "${playerState.height}p" else tr("Auto"))
                    + codecName(codec).let { if (it.isEmpty()) "" else " \u00b7 $it" },
        ) { page = "q" }
        if (codecs.size > 1) {
            SheetRow(
                Sym.tune.outline, tr("Video codec"),
                codecName(codec).ifEmpty { tr("Auto") },
            ) { page = "k" }
        }
        if (YouTube.methods.isNotEmpty()) {
            // With no method chosen, show which client the current stream actually came from.
            val clientSuffix = playback.stream?.client?.let {
                // The client suffix appears only while no method is chosen and the stream reports
                // a non-empty client.
                if (state.store.settings.value.playMethod.isEmpty() && it.isNotEmpty()) " \u00b7 ${methodName(it)}" else ""
            } ?: ""
            SheetRow(
                Sym.tune.outline, tr("Playback method"),
                methodName(state.store.settings.state.collectAsState().value.playMethod) + clientSuffix,
            ) { page = "m" }
        }
        if (playerState.audioTracks.size > 1) {
            // The label is empty when the current track id is not in the list.
            val label = playerState.audioTracks
                .find { it.first == playerState.audioTrack }?.second ?: ""
            SheetRow(Sym.volumeUp.outline, tr("Audio track"), label) { page = "a" }
        }
        // Ambient mode is only offered on Android; a plain on/off toggle.
        if (state.platform.name == "android") {
            val ambient = state.store.settings.state.collectAsState().value.ambient
            SheetRow(Sym.brightnessMedium.outline, tr("Ambient mode"), tr(if (ambient) "On" else "Off")) {
                // This toggles from the value read at composition, so each tap flips the setting
                // shown in the row.
                state.store.settings.update { it.copy(ambient = !ambient) }
            }
        }
        // Only shown when the video actually has subtitles.
        val captions = state.playback.stream?.captions
        if (!captions.isNullOrEmpty()) {
            SheetRow(
                Sym.closedCaption.fill, tr("Captions"),
                playerState.captions?.let { caption ->
                    playerState.captionsTranslated?.let { l -> "${tr("Auto-translate")} (${langName(l)})" } ?: caption.name
                } ?: tr("Off"),
            ) { page = "c" }
            // The transcript is not offered for music or on TV.
            if (!playback.music && !state.platform.tv) {
                SheetRow(Sym.transcript.outline, tr("Transcript"), "") {
                    playback.transcriptAsked = true
                    onMethod()
                }
            }
        }
    }

    // Speed, loop, A-B repeat and sleep timer.
    val playbackRows: @Composable () -> Unit = {
        SheetRow(
            Sym.speed.outline, tr("Speed"),
            if (playerState.speed == 1.0f) tr("Normal") else "${playerState.speed}x",
        ) { page = "s" }
        SheetRow(Sym.replay.outline, tr("Loop video"), tr(if (playback.loop) "On" else "Off")) {
            playback.loopVideo(!playback.loop)
            onMethod()
        }
        SheetRow(
            Sym.swapVert.outline, tr("A-B repeat"),
            if (playback.abB > 0L) durationMs(playback.abA) + "\u2013" + durationMs(playback.abB)
            else if (playback.abA >= 0L) "A " + durationMs(playback.abA)
            else tr("Off"),
        ) {
            // The row shows the A–B range once abB is positive, only A while abA is zero or more,
            // and Off otherwise.
            playback.abStep()
            onMethod()
        }
        // sleepAt is -1 for "end of video", a wall-clock time in ms when set, otherwise off.
        SheetRow(
            Sym.watchLater.outline, tr("Sleep timer"),
            if (playback.sleepAt == -1L) tr("End of video")
            else if (playback.sleepAt > 0L) tr("{n} min left").replace("{n}", ((playback.sleepAt - Sys.nowMs()) / 60000 + 1L).toString())
            else tr("Off"),
        ) { page = "t" }
    }

    if (page.isEmpty()) {
        streamRows()
        playbackRows()
    }
}

/** Turns captions on with the given translation language and applies the resulting choice to the player. */
private fun selectCaption(state: AppState, onDone: () -> Unit, lang: String, player: SwitchPlayer) {
    state.store.settings.update { it.copy(captions = true, captionLang = lang) }
    // If no caption choice results, the player is left as it was, but onDone still runs.
    state.playback.captionChoice()?.let { (caption, translated) ->
        player.setCaptions(caption, translated)
    }
    onDone()
}

/** Display name of a caption language code, or the code itself if it isn't listed. */
private fun langName(code: String): String =
    CAPTION_LANGS.firstOrNull { it.first == code }?.second ?: code

/**
 * Unknown codecs map to an empty string, which the rows treat as no label or Auto.
 */
private fun codecName(c: String): String = when (c) {
    "h264" -> "H.264"
    "vp9" -> "VP9"
    "av1" -> "AV1"
    else -> ""
}

/** Stores the preferred video codec and reloads the stream at the current position. */
private fun setCodec(
    state: AppState,
    c: String,
) {
    // Picking the codec already in use returns early, so the stream is not reloaded.
    if (state.store.settings.value.codec == c) return
    state.store.settings.update { it.copy(codec = c) }
    // The codec is stored first so the reload below picks it up, and playback resumes from the
    // player's current position rather than the start.
    state.playback.setCodecFor(null)
    state.playback.replay(state.player.state.value.positionMs)
}
