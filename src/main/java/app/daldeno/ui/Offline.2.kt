package app.daldeno.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Caption
import app.daldeno.engine.Format
import app.daldeno.engine.Sys
import app.daldeno.engine.Video
import app.daldeno.engine.YouTube
import app.daldeno.engine.oneDecimal
import kotlinx.coroutines.launch

// Under 1 GB the size is shown in whole megabytes, at least 1.
fun sizeText(bytes: Long): String = if (bytes >= 1024L * 1024 * 1024 * 10 / 10)
    "${(bytes / 1073741824.0).oneDecimal()} GB"
else "${(bytes shr 20).coerceAtLeast(1)} MB"

/**
 * Drops DRC formats and formats without a track id, keeps one entry per track with the default
 * first, and labels each by its track name, then its language name, then the raw track id. A
 * single track gives an empty list, so no audio picker is shown.
 */
fun audioChoices(audio: List<Format>) =
    audio.filter { !it.drc && it.audioTrack != null }
        .distinctBy { it.audioTrack }
        .sortedBy { if (it.audioDefault) 0 else 1 }
        .map { it.audioTrack!! to (it.audioTrackName
            ?: it.audioLang?.let { c -> Sys.languageName(c, L.lang) }
            ?: it.audioTrack) }
        .takeIf { it.size > 1 }
        .orEmpty()

/** Pick the quality (and audio track / captions) then save an offline copy. */
@Composable
fun OfflineDialog(app: AppState, v: Video) {
    val heights = listOf(2160, 1440, 1080, 720, 480, 360)
    var height by remember { mutableStateOf(app.store.settings.value.offlineHeight) }
    var tracks by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var caps by remember { mutableStateOf<List<Caption>>(emptyList()) }
    // Tracks and captions are only fetched when that option is on; otherwise both lists stay
    // empty.
    if (app.offline.pickTracks) {
        LaunchedEffect(v.id) {
            // If the stream lookup fails, tracks and captions stay empty. The pickers stay hidden
            // and the download goes ahead with the defaults.
            val s = runCatching { YouTube.stream(v.id) }.getOrNull() ?: return@LaunchedEffect
            tracks = audioChoices(s.audio)
            caps = s.captions
        }
    }
    var track by remember { mutableStateOf(0) }   // 0 = the main / only track
    var caption by remember { mutableStateOf<Caption?>(null) }
    AlertDialog(
        onDismissRequest = { app.offline.asking = null },
        confirmButton = {
            TextButton({
                // The chosen height becomes the preset for the next dialog, even when the video
                // has no stream that tall.
                app.store.settings.update { it.copy(offlineHeight = height) }
                app.offline.asking = null
                // Index 0 is the default track, because audioChoices sorts it first, so it is
                // passed as null and the main audio is used. Only a later pick sends its track id.
                app.offline.start(v, height, tracks.getOrNull(track)?.first.takeIf { track > 0 }, caption)
            }) { T("Download") }
        },
        dismissButton = { TextButton({ app.offline.asking = null }) { T("Cancel") } },
        title = { T("Download") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(v.title, Modifier.padding(bottom = 8.dp), maxLines = 2,
                    overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                for (h in heights)
                    Row(Modifier.fillMaxWidth().clickable { height = h }.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(height == h, { height = h })
                        Text(if (h == 360) "${h}p · ${tr("smallest")}" else "${h}p")
                    }
                if (tracks.isNotEmpty()) {
                    // getOrNull falls back to an empty label if the list shrinks below the stored
                    // index.
                    Choice(tr("Audio track"), tracks.getOrNull(track)?.second ?: "",
                        tracks.map { it.second }) { track = it }
                }
                if (caps.isNotEmpty()) {
                    // "Off" is prepended, so menu index 0 maps to caps.getOrNull(-1), which is
                    // null and turns captions off. Index i maps to caps[i - 1].
                    Choice(tr("Captions"), caption?.name ?: tr("Off"),
                        listOf(tr("Off")) + caps.map { it.name }) { caption = caps.getOrNull(it - 1) }
                }
                Text(tr("If the video isn't that sharp, the best it has is saved."),
                    Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                Text(tr("For your own viewing only. Sharing or re-uploading it is your own responsibility."),
                    Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    )
}

@Composable
private fun Choice(label: String, current: String, options: List<String>, onSelect: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Box {
            TextButton({ open = true }) { Text(current, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            DropdownMenu(open, { open = false }) {
                // onSelect gets the position in options, not the text.
                options.forEachIndexed { i, o ->
                    DropdownMenuItem({ Text(o) }, { open = false; onSelect(i) })
                }
            }
        }
    }
}

/** Where offline copies go, with buttons to open or change the folder. */
@Composable
private fun DownloadFolder(app: AppState) {
    val scope = rememberCoroutineScope()
    // This is a local copy, so the shown path updates as soon as updateFolder reports back.
    var folder by remember { mutableStateOf(app.offline.folder) }
    var error by remember { mutableStateOf("") }
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(tr("Download folder"), style = MaterialTheme.typography.titleSmall)
            Text(
                folder, maxLines = 2, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            if (error.isNotEmpty()) Text(
                error, color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        TextButton({ app.platform.openFolder(folder) }) { T("Open") }
        TextButton({
            // A null dir means the picker was closed without a choice, so the folder stays as it
            // was.
            app.platform.pickFolder(folder) { dir ->
                if (dir != null) scope.launch { updateFolder(app, dir, { folder = it }, { error = it }) }
            }
        }) { T("Change") }
    }
}

/** The Downloads screen: downloads in progress, then saved videos, newest first. */
@Composable
fun DownloadsScreen(app: AppState) {
    val list by app.offline.saved.collectAsState()
    var message by remember { mutableStateOf("") }
    // Newest first, by the time each copy was saved.
    val items = list.items.values.sortedByDescending { it.at }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            SectionTitle(tr("Downloads"))
            val info = when {
                items.isEmpty() -> tr("Videos you download play here without internet.")
                else -> tr("{n} videos · {s} on this device")
                    .replace("{n}", items.size.toString()).replace("{s}", sizeText(items.sumOf { it.size }))
            }
            Text(info, Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The folder row only appears where the platform lets the user pick a folder.
            if (app.platform.canPickFolder) DownloadFolder(app)
            if (message.isNotEmpty())
                Text(message, Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The "p" and "s" prefixes keep the lazy keys unique when the same id is both pending and
        // saved.
        items(app.offline.pending.values.toList(), key = { "p" + it.id }) { v ->
            ListItem(leadingContent = { Avatar(null, 56, oneDp = true) },
                headlineContent = { Text(v.title.ifBlank { "…" }, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                supportingContent = {
                    LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 4.dp))
                },
                trailingContent = {
                    TextButton({ app.offline.cancel(v.id) }) { T("Cancel") }
                })
        }
        items(items, key = { "s" + it.id }) { d ->
            ListItem(modifier = Modifier.clickable { app.openOffline(d.videoId) },
                leadingContent = { Avatar(null, 56, oneDp = true) },
                headlineContent = { Text(d.quality, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                supportingContent = {
                    Text("${relativeTime(d.at)} · ${sizeText(d.size)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                },
                trailingContent = {
                    TextButton({
                        // Only a successful export sets the message; a failed one leaves it
                        // unchanged.
                        app.offline.export(d) { ok ->
                            if (ok) message = tr("Saved to {path}.").replace("{path}", app.offline.folder)
                        }
                    }) { T("Export") }
                })
        }
    }
}
