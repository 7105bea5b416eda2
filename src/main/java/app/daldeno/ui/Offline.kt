package app.daldeno.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.daldeno.data.JsonFile
import app.daldeno.engine.Caption
import app.daldeno.engine.Format
import app.daldeno.engine.Net
import app.daldeno.engine.Stream
import app.daldeno.engine.Video
import app.daldeno.engine.Vtt
import app.daldeno.engine.YouTube
import java.io.File
import java.io.FileOutputStream
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.Request
import okio.Path.Companion.toOkioPath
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Sys
import app.daldeno.engine.oneDecimal

/**
 * Offline downloads: fetches a video's separate video and audio streams (and
 * optionally its captions) into the offline folder, in resumable ranges, and
 * keeps an index of what is saved.
 */
class Offline(private val app: AppState) {
    private val home = File(app.platform.dataDir.toString(), "offline")
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The index lives under home, not dir, so moving the offline folder never moves it.
     */
    private val index = JsonFile(File(home, "index.json").toOkioPath(), OfflineIndex.serializer(), OfflineIndex(), io)
    /** Download progress, from 0 to 1, per video id. Only videos currently downloading are present. */
    val progress = mutableStateMapOf<String, Float>()
    /** The videos currently downloading, by id. Populated by start() before the download starts. */
    val pending = mutableStateMapOf<String, Video>()
    /** A video waiting for the user to pick its download options. */
    var asking by mutableStateOf<Video?>(null)
    /** Whether tracks are picked before a download. */
    val pickTracks = true
    private val jobs = HashMap<String, Job>()
    /** At most four downloads run at once. */
    private val slots = Semaphore(4)

    /** The folder chosen in the settings, or the app's own one when none is set. */
    internal val dir: File
        get() = app.store.settings.value.offlineDir.ifEmpty { null }?.let { File(it) } ?: home

    val folder: String get() = dir.absolutePath

    /** Moves every saved video to [path] and makes it the offline folder. Not while a download runs; on failure, what was moved goes back. */
    suspend fun moveTo(path: String): Boolean = withContext(Dispatchers.IO) {
        // A download writing into the current folder would be split across two folders.
        if (progress.isNotEmpty()) return@withContext false
        val from = dir
        val to = File(path)
        if (to.canonicalPath == from.canonicalPath) return@withContext true
        // Reads as (not a folder and can't be created) or not writable.
        if (!to.isDirectory && !to.mkdirs() || !to.canWrite()) return@withContext false
        // A rename fails across file systems: copy and delete instead.
        fun move(src: File, dst: File): Boolean =
            src.renameTo(dst) || (runCatching { src.copyRecursively(dst, overwrite = true) }.isSuccess && src.deleteRecursively())
        val moved = ArrayList<String>()
        for (id in index.value.items.keys) {
            val src = File(from, id)
            if (!src.exists()) continue
            if (move(src, File(to, id))) {
                moved.add(id)
                continue
            }
            // Drops the partial copy before moving the earlier ones back.
            File(to, id).deleteRecursively()
            for (back in moved) move(File(to, back), File(from, back))
            return@withContext false
        }
        app.store.settings.update {
            // The app's own folder is stored as an empty setting, meaning the default.
            it.copy(offlineDir = if (to.canonicalPath == home.canonicalPath) "" else to.absolutePath)
        }
        true
    }

    val saved: StateFlow<OfflineIndex> = index.state

    fun has(id: String) = id in index.value.items
    fun downloading(id: String) = id in progress

    /** A Stream built for the player from local files, so that the video screen needs no network at all. */
    fun stream(id: String): Stream? {
        val s = index.value.items[id] ?: return null
        val v = File(dir, s.video.file); val a = File(dir, s.audio.file)
        if (!v.isFile || !a.isFile) return null
        return Stream(
            s.id, s.title, s.author, s.channelId, s.lengthSec,
            0L, "", emptyList(), false, null,
            listOf(format(s.video, v)), listOf(format(s.audio, a)),
            s.caption
                ?.let { c -> File(dir, c.file).takeIf(File::isFile)?.let { f -> listOf(Caption(c.lang, c.name, f.toURI().toString(), false)) } }
                ?: emptyList(),
            Long.MAX_VALUE, "offline",
        )
    }

    /** Starts the download in the background; `maxHeight` = in case we want to limit the resolution. */
    fun start(v: Video, maxHeight: Int, track: String? = null, caption: Caption? = null) {
        if (has(v.id) || downloading(v.id)) return
        // Set before launching, so downloading() is true at once and a second start for the same
        // id returns early.
        progress[v.id] = 0f; pending[v.id] = v
        app.toast(tr("Downloading: {t}").replace("{t}", v.title))
        jobs[v.id] = app.scope.launch {
            try {
                // The permit is held only for the transfer; the index update and toast run after
                // it is released.
                val saved = slots.withPermit { withContext(Dispatchers.IO) { download(v, maxHeight, track, caption) } }
                index.update { it.copy(items = it.items + (v.id to saved)) }
                app.toast(
                    if (caption != null && saved.caption == null) tr("The captions couldn't be added, the video was saved without them")
                    else tr("Saved for offline: {t}").replace("{t}", saved.title),
                )
            } catch (e: CancellationException) {
                // NonCancellable lets the cleanup run in a cancelled coroutine; rethrowing keeps
                // the cancellation.
                withContext(Dispatchers.IO + NonCancellable) { File(dir, v.id).deleteRecursively() }
                throw e
            } catch (e: Exception) {
                // Other failures end here with a toast and are not rethrown.
                withContext(Dispatchers.IO) { File(dir, v.id).deleteRecursively() }
                app.toast(tr("Couldn't download: {e}").replace("{e}", e.message ?: "$e"))
            } finally {
                // Runs on every outcome, so the id is never left in progress, pending or jobs.
                progress.remove(v.id); pending.remove(v.id); jobs.remove(v.id)
            }
        }
    }

    fun cancel(id: String) {
        jobs[id]?.cancel()
    }

    /** Joins a saved video's two parts into a single file in the offline folder; `done` receives its path, or null on failure. */
    fun export(id: String, done: (String?) -> Unit) {
        // An unknown id calls done(null) at once, on the caller's thread.
        val s = index.value.items[id] ?: run { done(null); return }
        io.launch {
            // Any failure gives null; done is called on an IO thread.
            done(runCatching {
                // Slashes, colons, wildcards, quotes, angle brackets, pipes and control characters
                // become underscores; the name is capped at 120 characters and falls back to the
                // id if empty.
                val name = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]").replace(s.title, "_").trim().take(120).ifEmpty { id }
                val out = File(dir, name + "." + s.video.file.substringAfterLast('.'))
                Mux.join(File(dir, s.video.file), File(dir, s.audio.file), out)
                out.absolutePath
            }.getOrNull())
        }
    }

    /** Removes a saved video from the device. */
    fun remove(id: String) {
        // The index is updated first, so the video leaves the list before its files are deleted.
        index.update { it.copy(items = it.items - id) }
        io.launch { File(dir, id).deleteRecursively() }
    }

    internal suspend fun download(v: Video, maxHeight: Int, track: String?, caption: Caption?): SavedVideo {
        val s = YouTube.stream(v.id)
        if (s.live) error(tr("Live streams can't be downloaded"))
        val video = pickVideo(s.video, maxHeight) ?: error(tr("This video can't be downloaded"))
        val audio = pickAudio(s.audio, video, track) ?: error(tr("This video can't be downloaded"))
        val folder = File(dir, v.id)
        // Clears what an earlier failed or cancelled attempt left behind.
        folder.deleteRecursively(); folder.mkdirs()
        // The caption picked earlier is matched again by (lang, name) in the fresh stream; if it is gone,
        // the picked one is used as it is. A failure here only leaves the video without captions.
        val captionFile = runCatching {
            val c = caption ?: return@runCatching null
            val track = s.captions.firstOrNull { it.lang == c.lang && it.name == c.name } ?: c
            val raw = Vtt.clean(Net.get(YouTube.captionUrl(track)))
            // A file without any cue is not a usable caption file.
            require(raw.contains("-->"))
            val path = "${v.id}/captions.vtt"
            File(dir, path).writeText(raw); SavedCaption(track.lang, track.name, path)
        }.getOrNull()
        val videoSaved = "${v.id}/video.${ext(video)}"; val audioSaved = "${v.id}/audio.${ext(audio)}"
        // Coerced to at least 1 so unknown lengths don't divide by zero. For 80 MB of video and 20
        // MB of audio, the video fills 0 to 0.8 of the bar and the audio 0.8 to 1.
        val total = (video.contentLength + audio.contentLength).coerceAtLeast(1L)
        val videoBytes = fetch(v.id, video, File(dir, videoSaved)) { report(v.id, it.toFloat() / total) }
        // Audio progress is offset by the video bytes already written.
        val audioBytes = fetch(v.id, audio, File(dir, audioSaved)) { report(v.id, (videoBytes + it).toFloat() / total) }
        // If the folder disappeared during the transfer, fail rather than index files that aren't
        // there.
        if (!folder.isDirectory) error("folder gone")
        return SavedVideo(
            id = v.id, title = s.title.ifEmpty { v.title }, author = s.author.ifEmpty { v.author },
            channelId = s.channelId.ifEmpty { v.channelId }, lengthSec = s.lengthSec.takeIf { it > 0 } ?: v.lengthSec,
            video = saved(video, videoBytes, videoSaved), audio = saved(audio, audioBytes, audioSaved),
            at = System.currentTimeMillis() / 1000,
            // The track kept in the file. If the one requested didn't exist, we fell back to another: we leave no label rather than a false one.
            audioName = if (track != null && audio.audioTrack == track) (audio.audioTrackName ?: audio.audioLang ?: "") else "",
            caption = captionFile,
        )
    }

    private var lastReport = 0L
    private fun report(id: String, f: Float) {
        val now = System.currentTimeMillis()
        // At most one update per 250 ms, but a final value of 1 always passes. lastReport is
        // shared by all downloads, so the limit applies across them together.
        if (now - lastReport < 250 && f < 1f) return
        lastReport = now
        // The check keeps a late report from adding back an entry that the finally block already
        // removed.
        app.scope.launch { if (id in progress) progress[id] = f.coerceIn(0f, 1f) }
    }

    /** Downloads a format in 10-MB range requests, and refreshes the signed URL if it gets a 403/410 halfway through a long transfer. */
    private suspend fun fetch(id: String, f: Format, out: File, onProgress: (Long) -> Unit): Long {
        // Any leftover part file is discarded, so each fetch writes from byte 0.
        val part = File(out.path + ".part"); part.delete()
        var url = f.url; var total = f.contentLength; var done = 0L; var refreshes = 0
        FileOutputStream(part).use { sink ->
            while (total <= 0 || done < total) {
                coroutineContext.ensureActive()
                // The Range header is inclusive at both ends, hence the -1. With a known total of
                // 25 MB the requests are bytes 0-10485759, then 10485760-20971519, then 20971520
                // to total-1, so the last one is trimmed to the file's end.
                val to = if (total > 0) minOf(total - 1, done + CHUNK - 1) else done + CHUNK - 1
                val code = Net.client.newCall(Request.Builder().url(url).header("Range", "bytes=$done-$to").build()).execute().use { r ->
                    if (r.code == 403 || r.code == 410) return@use r.code
                    check(r.code == 200 || r.code == 206) { "HTTP ${r.code}" }
                    // The size comes from the part after the slash of Content-Range.
                    // Content-Length counts only on a 200, where the body is the whole file;
                    // otherwise the total stays 0 (unknown).
                    if (total <= 0) total = r.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
                        ?: r.body?.contentLength()?.takeIf { r.code == 200 && it > 0 } ?: 0
                    val src = r.body?.byteStream() ?: error("empty")
                    val buf = ByteArray(65536); var read = 0L
                    while (true) {
                        val n = src.read(buf); if (n < 0) break
                        sink.write(buf, 0, n); read += n; onProgress(done + read)
                    }
                    done += read
                    // A 200 means the server ignored Range and sent everything; zero bytes read
                    // means we are past the end.
                    if (r.code == 200 || read == 0L) return@use 200 // the whole file, or an empty range = done
                    206
                }
                if (code == 200) break
                if (code == 403 || code == 410) {
                    // The signed URL expired: get a fresh one for the same itag.
                    if (refreshes++ >= 3) error("HTTP $code")
                    val fresh = YouTube.stream(id).let { (it.video + it.audio).firstOrNull { c -> c.itag == f.itag }?.url } ?: error("HTTP $code")
                    // done is kept, so the next request resumes at the same offset on the new URL.
                    url = fresh
                }
            }
        }
        check(total <= 0 || done >= total) { tr("The download stopped early") }
        if (!part.renameTo(out)) { out.delete(); part.renameTo(out) }
        return done
    }

    /** An offline file, with the same metadata needed to rebuild it as a stream. */
    private fun saved(f: Format, size: Long, file: String) = SavedFile(
        itag = f.itag, mime = f.mime, codecs = f.codecs, width = f.width,
        height = f.height, fps = f.fps, bitrate = f.bitrate, size = size,
        init = f.initRange?.let { listOf(it.first, it.last) },
        index = f.indexRange?.let { listOf(it.first, it.last) },
        sampleRate = f.sampleRate, channels = f.channels, file = file,
    )

    /** The file extension for a format's container. */
    private fun ext(f: Format): String {
        // Checked first, so webm video and audio both keep the webm extension.
        if (f.mime.endsWith("webm")) return "webm"
        if (f.isVideo) return "mp4"
        return "m4a"
    }

    companion object {
        /**
         * Picks a video-only track: among the formats with an index range,
         * the greatest height within [maxHeight], then h264 before vp9
         * before av1 before any other codec, then the higher frame rate,
         * then the higher bitrate.
         *
         * If the cap is below every available height, fall back to the
         * smallest, never to one bigger than that.
         */
        fun pickVideo(list: List<Format>, maxHeight: Int): Format? {
            val ranged = list.filter { it.indexRange != null && it.height > 0 }
            // With heights 720 and 1080 and a cap of 480, only the 720 one is kept.
            val capped = ranged.filter { it.height <= maxHeight }.ifEmpty { ranged.sortedBy { it.height }.take(1) }
            val best = capped.maxOfOrNull { it.height } ?: return null
            val rank = mapOf("h264" to 0, "vp9" to 1, "av1" to 2)
            return capped.filter { it.height == best }
                .sortedWith(compareBy({ rank[it.codecFamily] ?: 3 }, { -it.fps }, { -it.bitrate }))
                .firstOrNull()
        }

        /** The audio track matching the video: same container (mp4/webm), the one with more bitrate. With [track], that audio track; if it no longer exists, the default ones, then any, rather than failing. */
        fun pickAudio(list: List<Format>, video: Format, track: String? = null): Format? {
            // Tracks flagged drc are never chosen.
            val ranged = list.filter { it.indexRange != null && !it.drc }
            val want = ranged.filter { track != null && it.audioTrack == track }
                .ifEmpty { ranged.filter { it.audioDefault } }.ifEmpty { ranged }
            val ext = if (video.mime.endsWith("webm")) "webm" else "mp4"
            val same = want.filter { it.mime.endsWith(ext) }.ifEmpty { want }
            return same.maxByOrNull { it.bitrate }
        }

        /** Bytes per range request. */
        private const val CHUNK = 10L * 1024 * 1024
    }
}

// Under 1 GB the size is shown in whole megabytes, at least 1.
fun sizeText(bytes: Long): String = if (bytes >= 1024L * 1024 * 1024 * 10 / 10)
    "${oneDecimal(bytes / 1073741824.0)} GB"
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

/** Moves the saved videos to [dir]; [ok] gets the folder now in use, [failed] why they stayed (empty on success). */
internal suspend fun updateFolder(app: AppState, dir: String, ok: (String) -> Unit, failed: (String) -> Unit) {
    val moved = app.offline.moveTo(dir)
    if (moved) ok(app.offline.folder)
    failed(if (moved) "" else if (app.offline.progress.isEmpty()) tr("DaldeNo can't write to that folder.") else tr("Wait until the downloads finish, then try again."))
}

/** The Downloads screen: downloads in progress, then saved videos, newest first. */
@Composable
fun DownloadsScreen(app: AppState) {
    val list by app.offline.saved.collectAsState()
    val note = remember { mutableStateOf("") }
    val message by note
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
                    LinearProgressIndicator(progress = { app.offline.progress[v.id] ?: 0f }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
                },
                trailingContent = {
                    TextButton({ app.offline.cancel(v.id) }) { T("Cancel") }
                })
        }
        // Each saved video: its row with the remove / save-as-one-file menu, then its height and size.
        items(items.size, key = { "s" + items[it].id }, itemContent = DownloadsItemContent(items, app, note))
    }
}
