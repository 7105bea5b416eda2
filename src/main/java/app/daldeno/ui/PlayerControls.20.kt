package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.daldeno.engine.YouTube

private val SPEEDS = listOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

// Pages of the control sheet: "" root · "q" quality · "s" speed · "t" timer · "c" subtitles ·
// "m" play method · "l" caption languages · "k" codec · "a" audio track · "n" stats.

@Composable
internal fun ColumnScope.SettingsPages(app: AppState, page: MutableState<String>? = null, dismiss: () -> Unit) {
    val player = app.player
    val playerState = player.state.collectAsState()
    val ps by playerState
    // When the caller passes its own page state, the caller can open or reset the page. Otherwise
    // the page lives only while this composable does.
    val internalPageState = remember { mutableStateOf("") }
    val pageState = page ?: internalPageState
    var currentPage by pageState

    when (currentPage) {
        // Caption languages, opened from the "Translate to" row.
        "l" -> {
            val lang = app.store.settings.value
            val anyLang = lang.lang.ifEmpty { "en" }
            val subsLang = lang.captionLang.ifEmpty { anyLang }

            CAPTION_LANGS.forEach { (code, name) ->
                val selected = code == subsLang
                Pick(name, selected) {
                    app.store.settings.update { it.copy(captionLang = code) }
                    // The new language is applied to the player only when captions are already on.
                    player.state.value.captions?.let { player.setCaptions(it, code) }
                    dismiss()
                }
            }
        }

        "k" -> {
            val s = app.store.settings.value
            val chosen = s.codec
            val available = app.playback.stream?.video?.map { it.codecFamily }?.distinct() ?: listOf()
            Pick(tr("Auto"), chosen.isEmpty()) { setCodec(app, ""); dismiss() }
            // Only these three families are offered, in this order, and only if the stream has
            // them.
            listOf("h264", "vp9", "av1").forEach { c ->
                if (c in available) Pick(codecName(c), chosen == c) { setCodec(app, c); dismiss() }
            }
        }

        "m" -> {
            val current = app.store.settings.value.playMethod
            Pick(tr("Auto"), current.isEmpty()) { app.playback.playWith(""); dismiss() }
            YouTube.methods.forEach { m ->
                Pick(methodName(m), current == m) { app.playback.playWith(m); dismiss() }
            }
        }

        // Stats for nerds.
        "n" -> {
            val st = app.playback.stream
            // With no pinned height (Auto), every stream qualifies. Ranking is by height first,
            // then bitrate: 1080p at 2,500,000 bps scores 1,082,500, which beats 720p at any
            // bitrate below 360,000 kbps.
            val v = st?.video?.filter { ps.height == 0 || it.height == ps.height }?.maxByOrNull { it.height * 1000 + it.bitrate / 1000 }
            val a = st?.audio?.firstOrNull { f ->
                val want = ps.audioTrack
                // A missing wanted track or a format without a track always matches. Otherwise the
                // match is by prefix, so "en" matches "en.4".
                want == null || f.audioTrack == null || f.audioTrack.startsWith(want)
            }
            // Rows whose value is empty are dropped. The LIVE row is null on non-live streams, and
            // is empty on live streams without HLS. Buffer health truncates to tenths: 12,345 ms
            // gives 12.3 s. It never goes below 0.
            val lines: List<Pair<String, String>> = listOfNotNull(
                tr("Video ID") to (st?.id ?: ps.videoId.orEmpty()),
                tr("Through") to (st?.client ?: ""),
                tr("Resolution") to (v?.let { "${it.width}x${it.height}@${it.fps}" + if (ps.height == 0) " (${tr("Auto")})" else "" } ?: ""),
                tr("Video codec") to (v?.let { "${it.codecs} (itag ${it.itag}, ${it.bitrate / 1000} kbps)" } ?: ""),
                tr("Audio codec") to (a?.let { "${it.codecs} (itag ${it.itag}, ${it.bitrate / 1000} kbps, ${it.sampleRate} Hz)" } ?: ""),
                tr("Buffer health") to "${(ps.bufferedMs - ps.positionMs).coerceAtLeast(0) / 100 / 10.0} s",
                tr("Speed") to "${ps.speed}x",
                st?.takeIf { it.live }?.let { tr("LIVE") to (if (it.hls != null) "HLS" else "") },
            ).filter { (_, vt) -> vt.isNotEmpty() }
            SelectableInSheet(app) { Column(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            ) {
                lines.forEach { (k, vt) ->
                    Row(Modifier.padding(vertical = 3.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        Text(k, Modifier.width(120.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        Text(vt, style = MaterialTheme.typography.bodySmall)
                    }
                }
            } }
        }

        // Quality: Auto, then one codec row per height above the player's own heights (none on
        // iOS), then the heights the player offers.
        "q" -> {
            val playback = app.playback
            val pinned = ps.height
            // With no player heights, this is 0, so every height with an index range gets a codec
            // row.
            val deep = ps.heights.maxOrNull() ?: 0
            val codecsFor: Map<Int, String> = if (app.platform.name == "ios") {
                emptyMap()
            } else {
                val v = playback.stream?.video ?: emptyList()
                // Only formats with an index range count. Per height, vp9 beats av1, av1 beats
                // h264, and otherwise the first format's family is used.
                v.filter { it.height > deep && it.indexRange != null }
                    .groupBy { it.height }
                    .mapValues { (_, fs) ->
                        listOf("vp9", "av1", "h264").firstOrNull { codec -> fs.any { it.codecFamily == codec } }
                            ?: fs.first().codecFamily
                    }
            }
            // The rendered height appears only under Auto, and only once something has rendered.
            Pick(tr("Auto"), pinned == 0, ps.renderedHeight.takeIf { pinned == 0 && it > 0 }?.let { "${it}p" } ?: "") { player.height = 0; dismiss() }
            // These rows are never shown as selected. They go through playWithCodec rather than
            // setting the player height.
            codecsFor.entries.sortedByDescending { it.key }.forEach { (h, codec) ->
                Pick("${h}p", false, codecName(codec)) { playback.playWithCodec(codec, h); dismiss() }
            }
            ps.heights.sortedDescending().forEach { h ->
                val label = if (h > 1080) {
                    val codec = playback.stream?.video?.filter { it.height == h }?.map { it.codecFamily }?.distinct()
                    codecName(codec?.singleOrNull() ?: playback.codecNow())
                } else ""
                Pick("${h}p", ps.height == h, label) { player.height = h; dismiss() }
            }
        }

        "s" -> {
            SPEEDS.forEach { s ->
                Pick(if (s == 1f) tr("Normal") else "${s}x", ps.speed == s) {
                    app.playback.setSpeed(s); dismiss()
                }
            }
        }

        "t" -> {
            val pb = app.playback
            // A sleepAt of 0 means off and -1 means end of video. Minute rows are never marked
            // selected.
            Pick(tr("Off"), pb.sleepAt == 0L) { pb.sleep(0); dismiss() }
            listOf(10, 15, 20, 30, 45, 60, 90).forEach { m ->
                Pick(tr("{n} minutes").replace("{n}", "$m"), false) { pb.sleep(m); dismiss() }
            }
            Pick(tr("End of video"), pb.sleepAt == -1L) { pb.sleep(-1); dismiss() }
        }

        "c" -> {
            val caps = app.playback.stream?.captions ?: emptyList()
            val s = app.store.settings.value
            val subsLang = s.captionLang.ifEmpty { s.lang.ifEmpty { "en" } }
            Pick(tr("Off"), ps.captions == null) {
                player.setCaptions(null, null)
                app.store.settings.update { it.copy(captions = false) }
                dismiss()
            }

            caps.forEach { track ->
                Pick(track.name, ps.captions == track && ps.captionsTranslated == null) {
                    player.setCaptions(track, null)
                    app.store.settings.update { it.copy(captions = true) }
                    dismiss()
                }
            }
            // Base languages are compared, so "en-US" counts as "en". Translation uses the first
            // track as its source.
            val sameLang = caps.any { it.lang.substringBefore('-') == subsLang }
            if (!sameLang) caps.firstOrNull()?.let { auto ->
                val offer = ps.captions != null && ps.captionsTranslated == subsLang
                Pick(tr("Auto-translate") + " (" + langName(subsLang) + ")", offer) {
                    player.setCaptions(auto, subsLang)
                    app.store.settings.update { it.copy(captions = true) }
                    dismiss()
                }
            }
            // No translate row for offline streams.
            if (caps.isNotEmpty() && app.playback.stream?.client != "offline") {
                val target = subsLang
                // This switches page without dismissing the sheet.
                SheetRow(Sym.language.outline, tr("Translate to"), langName(target)) { currentPage = "l" }
            }
        }

        "a" -> {
            ps.audioTracks.forEach { (code, name) ->
                Pick(name, ps.audioTrack == code) { player.setAudioTrack(code); dismiss() }
            }
        }

        // Root: the Video, Playback and More groups.
        "" -> {
            val playback = app.playback
            // The root page collects settings as state, so a codec change recomposes it; the other
            // pages read the value once per composition.
            val s = app.store.settings.state.collectAsState().value
            val chosen = s.codec
            val available = playback.stream?.video?.map { it.codecFamily }?.distinct() ?: listOf()
            SheetHeader(tr("Video"))
            SheetGroup(app) { codecSheet(chosen, pageState, available, app, playback, dismiss, playerState) }
            SheetHeader(tr("Playback"))
            SheetGroup(app) { playbackSheet(pageState, playback, dismiss, playerState) }
            SheetHeader(tr("More"))
            SheetGroup(app) {
                SheetRow(Sym.bolt.outline, tr("Stats for nerds"), "") {
                    currentPage = "n"
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}
