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
                val name = Regex("[\\/:*?\"<>|\\p{Cntrl}]").replace(s.title, "_").trim().take(120).ifEmpty { id }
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
        if (s.live) error(tr("Live streams can't be downloaded").toString())
        val video = pickVideo(s.video, maxHeight) ?: error(tr("This video can't be downloaded").toString())
        val audio = pickAudio(s.audio, video, track) ?: error(tr("This video can't be downloaded").toString())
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
            savedAt = System.currentTimeMillis() / 1000,
            // The track kept in the file. If the one requested didn't exist, we fell back to another: we leave no label rather than a false one.
            track = if (track != null && audio.audioTrack == track) (audio.audioTrackName ?: audio.audioLang ?: "") else "",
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
        check(total <= 0 || done >= total) { tr("The download stopped early").toString() }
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
