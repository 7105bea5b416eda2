package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.daldeno.engine.Net
import app.daldeno.engine.Stream
import app.daldeno.engine.Video
import app.daldeno.engine.Vtt
import app.daldeno.engine.YouTube

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Results kept per video id for the life of the process, so reopening a video shows its card
 * without analysing again. Nothing in this file removes entries.
 */
private val smartCache = HashMap<String, Smart.Result>()

/**
 * Returns null when no caption track is chosen, the fetch fails or the body won't parse. Only a
 * successful parse is stored in transcripts, so a failure is retried on the next call.
 */
suspend fun captionLines(app: AppState, s: Stream): List<Vtt.Line>? {
    val choice = app.playback.captionChoice(s) ?: return null
    val url = YouTube.captionUrl(choice.first, choice.second)
    transcripts[url]?.let { return it }
    val body = runCatching { Net.get(url) }.getOrNull() ?: return null
    return runCatching { Vtt.lines(body) }.getOrNull()?.also { transcripts[url] = it }
}

@Composable
fun SmartCard(app: AppState, v: Video) {
    if (!app.store.settings.value.smart) return
    val stream = app.playback.stream
    if (stream == null || stream.id != v.id || stream.captions.isEmpty()) return

    // Keyed on v.id, so another video starts with fresh state. The result is seeded from
    // smartCache, which lets a cached video skip analysis.
    var result by remember(v.id) { mutableStateOf(smartCache[v.id]) }
    var expanded by remember(v.id) { mutableStateOf(false) }
    var lines by remember(v.id) { mutableStateOf(listOf<Vtt.Line>()) }
    var find by remember(v.id) { mutableStateOf("") }

    // Restarts when the stream object changes as well as the video.
    LaunchedEffect(v.id, stream) {
        // Lines are loaded even when a result is cached, because the find box needs them.
        captionLines(app, stream)?.let { lines = it }
        val current = result
        if (current != null) {
            // Already analysed: only hand its chapters to the player again.
            if (current.chapters.isNotEmpty()) app.playback.setAutoChapters(v.id to current.chapters)
            return@LaunchedEffect
        }
        // When the first call succeeded, this is answered from transcripts without a second fetch.
        // When it failed, the fetch is tried once more.
        val subs = captionLines(app, stream) ?: return@LaunchedEffect
        // Milliseconds, using the video's own length when it is positive and otherwise the
        // stream's. For example, 212 s gives 212_000.
        val dur = (v.lengthSec.takeIf { it > 0 } ?: stream.lengthSec) * 1000L
        // Whether the video has no chapters of its own.
        val own = app.playback.chapters.isEmpty()
        // Analysis runs off the main thread. The state writes below happen after it returns to the
        // effect's context.
        val fresh = withContext(Dispatchers.Default) {
            Smart.analyze(subs, dur, own)
        }
        smartCache[v.id] = fresh
        result = fresh
        // Only give the chapters to the player if it is still on this video.
        if (fresh.chapters.isNotEmpty() && app.playback.video?.id == v.id)
            app.playback.setAutoChapters(v.id to fresh.chapters)
    }

    val smart = result ?: return
    // The card stays hidden when there is nothing to show, even if chapters were made and handed
    // to the player above.
    if (smart.moments.isEmpty() && smart.keywords.isEmpty()) return

    val scheme = MaterialTheme.colorScheme
    // Tints over the theme's own surface, read off the theme that is
    // actually drawing.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        accent.copy(alpha = 0.20f),
                        scheme.surfaceContainer,
                        scheme.surfaceContainer,
                    )
                )
            )
            .padding(16.dp),
    ) {
        // The header and the subtitle under it both toggle expanded.
        Row(
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Sym.psychology.outline, null, Modifier.size(20.dp), tint = accent)
            Spacer(Modifier.width(8.dp))
            Text(
                tr("This video at a glance"),
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            Text(
                tr(if (expanded) "Less" else "More"),
                color = accent,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Text(
            tr("Made on this device from the captions"),
            color = scheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier
                .padding(top = 2.dp, bottom = 8.dp)
                .clickable { expanded = !expanded },
        )

        // Keywords, each a tap away from the transcript.
        if (smart.keywords.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Five keywords when collapsed, eight when expanded.
                smart.keywords.take(if (expanded) 8 else 5).forEach { word ->
                    Text(
                        "#$word",
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(scheme.surfaceContainerHighest)
                            // A word opens the transcript on that word.
                            .clickable {
                                // The search word is set before the flag that asks for the
                                // transcript.
                                app.playback.transcriptSearch = word
                                app.playback.transcriptAsked = true
                            }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }

        // The key moments, all when expanded, only the first otherwise.
        val moments = if (expanded) smart.moments else smart.moments.take(1)
        // This hint only shows while collapsed and there is at least one moment to reveal.
        if (!expanded && moments.isNotEmpty())
            Text(
                tr("Tap to see the key moments and search inside the video"),
                modifier = Modifier.padding(top = 8.dp).clickable { expanded = true },
                color = accent,
                style = MaterialTheme.typography.labelSmall,
            )
        if (moments.isNotEmpty()) {
            Column(
                Modifier.padding(top = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (expanded) Text(tr("Key moments"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                moments.forEach { m ->
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            durationMs(m.ms),
                            Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(accent)
                                .clickable {
                                    // Seek, then play, so a paused player starts from the moment.
                                    app.player.seekTo(m.ms)
                                    app.player.play()
                                }
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = scheme.onPrimary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            m.text,
                            Modifier.weight(1f).clickable {
                                app.player.seekTo(m.ms)
                                app.player.play()
                            },
                            style = MaterialTheme.typography.bodySmall,
                            // Collapsed: two lines. Expanded: four.
                            maxLines = if (expanded) 4 else 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }

        // Find in this video: a local filter over the caption lines, and
        // every hit jumps to its moment.
        if (expanded && lines.isNotEmpty()) {
            OutlinedTextField(
                find,
                { find = it },
                label = { Text(tr("Find in this video")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                shape = RoundedCornerShape(14.dp),
            )
            val q = find.trim()
            // Queries shorter than two characters after trimming show nothing, since they would
            // match almost every line.
            if (q.length >= 2) {
                // Keep only the first hit in each four-second window.
                val hits = lines.filter { it.text.contains(q, ignoreCase = true) }
                    .distinctBy { it.startMs / 4_000 }
                if (hits.isEmpty()) {
                    Text(
                        tr("Not said in this video"),
                        Modifier.padding(top = 6.dp),
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // The count covers every hit after de-duplication, though at most eight are
                    // listed below.
                    Text(
                        tr("Said {n} times").replace("{n}", hits.size.toString()),
                        Modifier.padding(top = 6.dp, bottom = 4.dp),
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    hits.take(8).forEach { hit ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable {
                                    app.player.seekTo(hit.startMs)
                                    app.player.play()
                                }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                durationMs(hit.startMs),
                                Modifier.width(52.dp),
                                color = accent,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            Text(
                                // Flatten line breaks for reading.
                                hit.text.replace('\n', ' '),
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }

        // Only shown when expanded, and only when chapters were made.
        if (expanded && smart.chapters.isNotEmpty())
            Text(
                tr("Made {n} chapters for this video: the seek bar shows them").replace("{n}", smart.chapters.size.toString()),
                Modifier.padding(top = 10.dp),
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
    }
}
