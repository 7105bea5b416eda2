package app.daldeno.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.daldeno.data.SongMeta
import app.daldeno.engine.Caption
import app.daldeno.engine.Chapter
import app.daldeno.engine.Details
import app.daldeno.engine.Music
import app.daldeno.engine.Song
import app.daldeno.engine.SponsorBlock
import app.daldeno.engine.Storyboard
import app.daldeno.engine.Stream
import app.daldeno.engine.Video
import app.daldeno.engine.YtError
import app.daldeno.rec.Learn
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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

/**
 * What is playing now: the open video (or song list in music mode), its stream, details and
 * SponsorBlock segments, the queue that follows it, and the player-side extras (speed, loop,
 * A-B repeat, sleep timer, up next). The player itself is [AppState.player]; this class tells it
 * what to load.
 */
class Playback(val app: AppState) {
    val scope get() = app.scope
    val store get() = app.store
    val player get() = app.player

    var video by mutableStateOf<Video?>(null)
    var queue by mutableStateOf<List<Video>>(emptyList())
        private set
    var stream by mutableStateOf<Stream?>(null)
        private set
    var details by mutableStateOf<Details?>(null)
        private set
    var segments by mutableStateOf<List<SponsorBlock.Segment>>(emptyList())
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var storyboard by mutableStateOf<Storyboard?>(null)
        private set

    // Music mode: the song list and the index playing; withVideo shows the video instead of the cover.
    var music by mutableStateOf(false)
        private set
    var withVideo by mutableStateOf(false)
    var songs by mutableStateOf<List<Song>>(emptyList())
        private set
    var songAt by mutableIntStateOf(-1)
        private set
    private var endless = false
    val song: Song? get() = if (music) songs.getOrNull(songAt) else null

    /** The item that plays after this one: the next song, the queue's head, or (with autoplay) the first related video. */
    val next: Video?
        get() = when {
            music -> songs.getOrNull(songAt + 1)?.video()
            queue.isNotEmpty() -> queue.first()
            store.settings.value.autoplay ->
                details?.related?.filterIsInstance<Video>()?.firstOrNull { !it.live && !it.short && it.id != video?.id }
            else -> null
        }

    /** The open playback, or null with nothing open. */
    val session: Playback? get() = if (video != null) this else null

    var upNext by mutableStateOf<Video?>(null)
        private set
    var upNextJob: Job? = null
    @JvmName("showUpNext") fun setUpNext(v: Video?) { upNext = v }
    fun cancelUpNext() { upNextJob?.cancel(); upNextJob = null; upNext = null }
    fun playUpNext() { val n = upNext ?: return; cancelUpNext(); goNext(n) }

    // Per-video bookkeeping read by the player-state observer.
    var watchedMs = 0L
    var prefetched = false
    var endHandled = false
    private var lastTick = 0L
    private var pendingMs = 0L
    private var started = false

    var transcriptAsked by mutableStateOf(false)
    var transcriptSearch = ""

    private var autoChapters by mutableStateOf<Pair<String, List<Chapter>>?>(null)
    /** The video's own chapters, else ones made from its captions. */
    val chapters: List<Chapter>
        get() = details?.chapters?.takeIf { it.isNotEmpty() }
            ?: autoChapters?.takeIf { it.first == video?.id }?.second ?: emptyList()
    @JvmName("putAutoChapters") fun setAutoChapters(c: Pair<String, List<Chapter>>) { autoChapters = c }
    @JvmName("putDetails") fun setDetails(d: Details?) { details = d }
    @JvmName("putSegments") fun setSegments(s: List<SponsorBlock.Segment>) { segments = s }

    // SponsorBlock: the segment the position is in (to skip by hand), and the one just skipped (to undo).
    var skippable by mutableStateOf<SponsorBlock.Segment?>(null)
        private set
    var justSkipped by mutableStateOf<SponsorBlock.Segment?>(null)
        private set
    private val skipped = HashSet<String>()
    private var skippedJob: Job? = null

    var speed: Float
        get() = speedState
        set(x) {
            speedState = x
            player.setSpeed(x)
            val cid = video?.channelId.orEmpty()
            store.settings.update {
                if (it.speedPerChannel && cid.isNotEmpty() && !music) it.copy(channelSpeed = it.channelSpeed + (cid to x))
                else it.copy(speed = x)
            }
        }
    private var speedState by mutableFloatStateOf(1f)
    @JvmName("changeSpeed") fun setSpeed(x: Float) { speed = x }

    var loop by mutableStateOf(false)
        private set
    fun loopVideo(on: Boolean) { loop = on; player.setLoop(on) }

    // A-B repeat: abA is -1 while off, abB 0 until set.
    var abA by mutableLongStateOf(-1L)
        private set
    var abB by mutableLongStateOf(0L)
        private set
    fun abStep() {
        val pos = player.state.value.positionMs
        when {
            abA < 0L -> abA = pos
            abB <= 0L && pos > abA -> abB = pos
            else -> { abA = -1L; abB = 0L }
        }
    }

    // 0 off, -1 at the end of the video, else the wall-clock time in ms.
    var sleepAt by mutableLongStateOf(0L)
        private set
    var sleepJob: Job? = null
    @JvmName("putSleepAt") fun setSleepAt(at: Long) { sleepAt = at }

    private var codecFor: String? = null
    fun setCodecFor(c: String?) { codecFor = c }
    /** The codec family playing now: the one chosen for this video, the setting, else the stream's at the current height. */
    fun codecNow(): String = codecFor ?: store.settings.value.codec.ifEmpty {
        val h = player.state.value.renderedHeight.takeIf { it > 0 } ?: player.state.value.height
        stream?.video?.firstOrNull { it.height == h }?.codecFamily.orEmpty()
    }

    // Videos left by skipping forward, for previous().
    private val past = ArrayList<Video>()
    private var observer: Job? = null
    private var loadJob: Job? = null

    /** Opens [v] with [queue] after it, from [startSec] or the saved position. */
    fun open(v: Video, queue: List<Video> = emptyList(), startSec: Long? = null) {
        if (music) { music = false; songs = emptyList(); songAt = -1 }
        if (video?.id != v.id) past.clear()
        this.queue = queue.filter { it.id != v.id }
        val from = startSec ?: store.position(v.id) ?: 0L
        start(v, from * 1000, true)
        app.starNote()
    }

    /** Plays [list] as music from [i]; a radio or single-song mix grows as it nears its end. */
    fun playSongs(list: List<Song>, i: Int, single: Boolean = false, radio: Boolean = false) {
        if (list.isEmpty()) return
        queue = emptyList(); past.clear()
        songs = list; endless = single || radio
        music = true
        withVideo = !store.settings.value.musicAudioOnly
        playSongAt(i.coerceIn(0, list.lastIndex))
    }

    fun playSongAt(i: Int) {
        val s = songs.getOrNull(i) ?: return
        songAt = i
        store.rememberSong(s.meta())
        start(s.video(), 0L, true)
        if (endless && i >= songs.size - 2) scope.launch {
            val more = runCatching { Music.radio(songs.last().id) }.getOrDefault(emptyList())
            val have = songs.map { it.id }.toHashSet()
            songs = songs + more.filter { it.id !in have }
        }
    }

    /** Moves a song still to come from [from] to [to] (both after the one playing). */
    fun moveSong(from: Int, to: Int) {
        if (from <= songAt || from !in songs.indices) return
        val list = songs.toMutableList()
        list.add(to.coerceIn(songAt + 1, list.lastIndex), list.removeAt(from))
        songs = list
    }

    fun removeSong(i: Int) {
        if (i <= songAt || i !in songs.indices) return
        songs = songs.filterIndexed { j, _ -> j != i }
    }

    /** Puts [s] right after what plays ([next]) or at the end: in the song list while music plays, else in the video queue; one still to come moves. */
    fun queueSong(s: Song, next: Boolean) {
        if (!music) {
            val v = s.video()
            unqueue(v)
            queue = if (next) listOf(v) + queue else queue + v
            return
        }
        val list = songs.filterIndexed { j, it -> j <= songAt || it.id != s.id }
        songs = if (next) list.take(songAt + 1) + s + list.drop(songAt + 1) else list + s
    }

    /** A radio seeded by [s]: the song first, then what the radio brings. */
    fun playRadio(s: Song) {
        scope.launch {
            val more = runCatching { Music.radio(s.id) }.getOrDefault(emptyList()).filter { it.id != s.id }
            playSongs(listOf(s) + more, 0, radio = true)
        }
    }

    /** Reloads the open video at [at] ms, e.g. on another player or with another codec. */
    fun replay(at: Long, autoplay: Boolean = true) {
        val v = video ?: return
        start(v, at, autoplay, fresh = false)
    }

    /** Plays again through another playback method (a client name; empty = automatic). */
    fun playWith(method: String) {
        store.settings.update { it.copy(playMethod = method) }
        video?.let { Streams.forget(it.id) }
        replay(player.state.value.positionMs)
    }

    /** Plays this video with [codec], [h] pixels high. */
    fun playWithCodec(codec: String, h: Int) {
        codecFor = codec
        val v = video ?: return
        start(v, player.state.value.positionMs, true, fresh = false, height = h)
    }

    fun seekTo(ms: Long) = player.seekTo(ms)

    fun skipNext() {
        val n = next ?: return
        cancelUpNext()
        goNext(n)
    }

    /** Back to the start, or (within the first seconds) to the previous song or video. */
    fun previous() {
        val pos = player.state.value.positionMs
        when {
            music && songAt > 0 && pos < 3000 -> playSongAt(songAt - 1)
            !music && past.isNotEmpty() && pos < 3000 -> {
                val cur = video
                val back = past.removeAt(past.lastIndex)
                queue = listOfNotNull(cur) + queue
                start(back, 0L, true)
                onWatch(back)
            }
            else -> player.seekTo(0)
        }
    }

    /** Where playback goes at the end: nothing when the sleep timer waits for the end. */
    @JvmName("nextAtEnd") fun getNext(): Video? {
        if (sleepAt == -1L) {
            sleepAt = 0L
            app.toast(tr("Sleep timer: paused"))
            return null
        }
        return next
    }

    fun goNext(n: Video) {
        if (music) {
            val i = songs.indexOfFirst { it.id == n.id }.takeIf { it > songAt } ?: (songAt + 1)
            playSongAt(i)
            return
        }
        video?.let { past += it }
        queue = if (queue.firstOrNull()?.id == n.id) queue.drop(1) else queue
        start(n, (store.position(n.id) ?: 0L) * 1000, true)
        onWatch(n)
    }

    // The watch page follows the video that plays.
    private fun onWatch(v: Video) {
        if (app.current is Screen.Watch && app.stack.isNotEmpty()) app.stack[app.stack.lastIndex] = Screen.Watch(v.id)
    }

    fun moveInQueue(v: Video, to: Int) {
        val list = queue.toMutableList()
        if (!list.remove(v)) return
        list.add(to.coerceIn(0, list.size), v)
        queue = list
    }

    fun unqueue(v: Video) { queue = queue.filter { it.id != v.id } }

    /** Stops playback and forgets what was open. */
    fun close() {
        learnLeaving()
        cancelUpNext()
        loadJob?.cancel()
        sleepJob?.cancel(); sleepAt = 0L
        video = null; stream = null; details = null; segments = emptyList(); error = null
        queue = emptyList(); past.clear()
        music = false; songs = emptyList(); songAt = -1
        player.stop()
        // A watch page left open would show nothing.
        if (app.fullscreen) app.setFull(false)
        if (app.current is Screen.Watch && app.stack.size > 1) app.stack.removeAt(app.stack.lastIndex)
    }

    /** Caption track and translation language to show: the wanted language's own track, else the first track translated. */
    fun captionChoice(s: Stream? = stream): Pair<Caption, String?>? {
        val caps = s?.captions.orEmpty()
        if (caps.isEmpty()) return null
        val set = store.settings.value
        val want = set.captionLang.ifEmpty { set.lang.ifEmpty { "en" } }
        fun base(c: Caption) = c.lang.substringBefore('-')
        caps.firstOrNull { !it.auto && base(it) == want }?.let { return it to null }
        caps.firstOrNull { base(it) == want }?.let { return it to null }
        val first = caps.firstOrNull { !it.auto } ?: caps.first()
        return if (s?.client == "offline") first to null else first to want
    }

    /** Skips the segment the position is in. */
    fun skipSegment() {
        val seg = skippable ?: return
        skipped += seg.uuid
        skippable = null
        player.seekTo(seg.endMs)
    }

    /** Goes back to the start of the segment just skipped. */
    fun undoSkip() {
        val seg = justSkipped ?: return
        justSkipped = null
        player.seekTo(seg.startMs)
    }

    fun sponsorCheck(state: PlayerState) {
        val pos = state.positionMs
        val seg = segments.firstOrNull { it.category != SponsorBlock.HIGHLIGHT && pos >= it.startMs && pos < it.endMs - 300 }
        val set = store.settings.value
        if (seg == null) { skippable = null; return }
        if (seg.uuid in skipped) { skippable = null; return }
        if (set.sponsor && seg.category in set.sponsorCats && state.playing) {
            skipped += seg.uuid
            skippable = null
            player.seekTo(seg.endMs)
            justSkipped = seg
            skippedJob?.cancel()
            skippedJob = scope.launch { delay(5000); justSkipped = null }
        } else skippable = seg
    }

    /** Adds the time played since the last state to the day's watch time. */
    fun countTime(v: Video, playing: Boolean, nowMs: Long) {
        if (playing && lastTick > 0L) pendingMs += (nowMs - lastTick).coerceIn(0L, 5000L)
        lastTick = if (playing) nowMs else 0L
        if (pendingMs >= 10_000L || (!playing && pendingMs >= 1000L)) {
            val sec = pendingMs / 1000
            pendingMs -= sec * 1000
            if (!store.settings.value.historyOff) store.addWatch(v, sec, music, started = !started)
            started = true
        }
        if (playing && app.kidsTimeUp()) { player.pause(); app.toast(tr(KIDS_TIME_UP)) }
    }

    // Teaches the recommender from the video being left.
    private fun learnLeaving() {
        val v = video ?: return
        val s = stream?.takeIf { it.id == v.id }
        if (music || store.settings.value.learnOff || store.settings.value.historyOff || watchedMs < 10_000L) return
        val len = (s?.lengthSec ?: v.lengthSec).toDouble().coerceAtLeast(1.0)
        Learn.learn(store, v.copy(author = s?.author ?: v.author, channelId = s?.channelId ?: v.channelId),
            s?.keywords.orEmpty(), watchedMs / 1000.0, len,
            store.inList("likes", v.id), store.inList("dislikes", v.id), true)
    }

    // Loads [v] into the player; [fresh] starts a new video (resets the per-video state).
    private fun start(v: Video, startMs: Long, autoplay: Boolean, fresh: Boolean = true, height: Int = 0) {
        if (observer == null) {
            val lastSave = Ref.LongRef()
            observer = scope.launch { player.state.collect { onPlayerState(it, lastSave) } }
        }
        if (fresh) {
            if (video?.id != v.id) learnLeaving()
            cancelUpNext()
            video = v
            stream = null; details = null; segments = emptyList(); storyboard = null
            watchedMs = 0L; prefetched = false; endHandled = false
            lastTick = 0L; pendingMs = 0L; started = false
            abA = -1L; abB = 0L; skippable = null; justSkipped = null; skipped.clear()
            codecFor = null; transcriptAsked = false
            loadDetails(v)
            if (store.settings.value.sponsor && !music) loadSegments(v)
        }
        error = null
        endHandled = false
        loadJob?.cancel()
        loadJob = scope.launch {
            val s = try {
                app.offline.stream(v.id) ?: Streams.get(app.scope, v.id)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                if (video?.id == v.id) error = if ((e as? YtError)?.kind == YtError.Kind.LOGIN) tr(BOT_CHECK) else e.message ?: tr("Something went wrong")
                return@launch
            }
            if (video?.id != v.id) return@launch
            stream = s
            storyboard = Storyboard.parse(s.storyboard)
            video?.let { cur -> if (cur.title.isEmpty() || cur.author.isEmpty()) video = cur.copy(
                title = cur.title.ifEmpty { s.title }, author = cur.author.ifEmpty { s.author },
                channelId = cur.channelId.ifEmpty { s.channelId }, lengthSec = cur.lengthSec.takeIf { it > 0 } ?: s.lengthSec) }
            val set = store.settings.value
            val cid = video?.channelId.orEmpty()
            val sp = if (music) 1f else if (set.speedPerChannel) set.channelSpeed[cid] ?: set.speed else set.speed
            speedState = sp
            val max = height.takeIf { it > 0 } ?: if (app.platform.metered()) set.maxHeightMobileData else set.maxHeight
            val caption = if (set.captions && !music) captionChoice(s) else null
            val sg = song
            player.load(s, PlayOptions(
                startMs = startMs, maxHeight = if (max <= 0) 100_000 else max, autoplay = autoplay, speed = sp,
                captions = caption?.first, captionLang = caption?.second, loop = loop, volume = set.volume,
                audioOnly = music && !withVideo, codec = codecFor ?: set.codec,
                title = sg?.title ?: s.title, artist = sg?.artist ?: s.author, artwork = sg?.cover ?: v.thumb,
                audioBoost = set.audioBoost,
            ))
        }
    }
}
