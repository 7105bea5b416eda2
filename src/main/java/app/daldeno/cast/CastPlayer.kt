/*
 * Drives a Cast device's media receiver over a CastChannel and mirrors what the device reports
 * into a PlayerState flow. open() connects, launches the receiver app, records its transport and
 * session ids from the status reply, and starts a once-a-second media status poll. load() stores
 * the stream and options, then send() builds the media description in a coroutine (HLS for live,
 * otherwise a DASH manifest served through CastServer) and issues LOAD. Incoming messages go
 * through onMessage to takeApp and status, while user controls go out through cmd using the
 * transport id and current media session id. open must finish first, because send and cmd do
 * nothing until transport is set.
 */
package app.daldeno.cast

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.daldeno.engine.Caption
import app.daldeno.engine.Dash
import app.daldeno.engine.Format
import app.daldeno.engine.Stream
import app.daldeno.engine.YouTube
import app.daldeno.ui.CastDevice
import app.daldeno.ui.CastLink
import app.daldeno.ui.CastingView
import app.daldeno.ui.PlayOptions
import app.daldeno.ui.PlayerState
import app.daldeno.ui.tr

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Plays streams on a Cast device through the Default Media Receiver, controlled over the cast
 * channel. Media is served to the device from this machine through [CastServer].
 */
class CastPlayer(
    override val device: CastDevice,
    private val scope: kotlinx.coroutines.CoroutineScope,
) : CastLink {
    /**
     * Written from receiver replies and optimistically by each control method; exposed read-only
     * through state.
     */
    private val playerState = MutableStateFlow(PlayerState())
    override val state: StateFlow<PlayerState> = playerState
    /**
     * Holds a reason once the socket, the app or its connection goes away unexpectedly; it is
     * never set after disconnect has begun.
     */
    override val lost = MutableStateFlow<String?>(null)

    /**
     * Assigned in open; null before that, so volume commands sent earlier are dropped.
     */
    private var channel: CastChannel? = null
    /**
     * transportId of the launched app, the destination for every media command; null until takeApp
     * finds the app.
     */
    @Volatile private var transport: String? = null
    /**
     * Sent with LOAD and used by disconnect to stop the app; it can stay null even when transport
     * is set.
     */
    @Volatile private var session: String? = null
    // mediaSessionId of the current item; null when stopped.
    @Volatile private var media: Int? = null
    // True while a LOAD is in flight; status and failure messages are ignored meanwhile.
    @Volatile private var loading = false
    /**
     * Set once by disconnect; it ends the poll loop and silences loss reports and load failures.
     */
    @Volatile private var left = false
    /**
     * The status polling coroutine started by open.
     */
    private var poll: Job? = null
    /**
     * The coroutine of the newest LOAD; each send cancels the previous one.
     */
    private var loadJob: Job? = null

    private var stream: Stream? = null
    private var opts = PlayOptions()
    /**
     * Fixed video height picked by the user; 0 means none, so the manifest is capped by
     * opts.maxHeight, at most 1080.
     */
    private var height = 0
    private var caption: Caption? = null
    private var translateTo: String? = null
    /**
     * Chosen audio language; null means the stream's default track.
     */
    private var audioLang: String? = null
    private var loop = false
    // Last subtitle actually sent to the receiver; translations are baked into the VTT URL.
    private var sentCaption: Caption? = null
    /**
     * Paired with sentCaption; setCaptions compares both to decide between a reload and a simple
     * track toggle.
     */
    private var sentTranslate: String? = null

    override val hasVolume: Boolean get() = true

    /** Connects and launches; the first load follows via [load]. Throws if the device won't play. */
    suspend fun open() {
        // Message and close handlers are attached before the first send, so no reply can arrive
        // unhandled.
        val channel = CastChannel(device.host, device.port).also { this.channel = it }
        channel.onMessage = ::onMessage
        channel.onClosed = { why -> if (!left) lost.value = why }
        // The platform connection is opened first, so the LAUNCH request below has a connection to
        // go over.
        channel.send(CONNECTION, "receiver-0", buildJsonObject { put("type", "CONNECT") }, wait = false)

        // The reply is a receiver status; takeApp reads the app's ids from it, allowing 20 seconds
        // for the launch.
        val launched = channel.request(RECEIVER, "receiver-0", buildJsonObject {
            put("type", "LAUNCH"); put("appId", APP)
        }, timeout = 20_000)
        if (!takeApp(launched)) {
            // Ask again if the launch answer didn't list the app yet.
            delay(1_500)
            // A second chance: if this status also lacks the app, opening fails with an
            // IOException.
            if (!takeApp(channel.request(RECEIVER, "receiver-0", buildJsonObject { put("type", "GET_STATUS") }))) {
                throw IOException("the device didn't start its player")
            }
        }
        // transport is non-null here because takeApp only returns true after assigning it.
        channel.send(CONNECTION, transport!!, buildJsonObject { put("type", "CONNECT") }, wait = false)

        // Poll the media status every second while a media session is known.
        poll = scope.launch(Dispatchers.IO) { while (isActive && !left) { delay(1_000); val id = media; val dest = transport; if (id != null && dest != null && !loading) this@CastPlayer.channel?.send(MEDIA, dest, buildJsonObject { put("type", "GET_STATUS"); put("mediaSessionId", id) }) } }
    }

    /**
     * Returns true only when the status lists the app with a transportId. Volume is applied first,
     * even when the app is missing; muted is true only for the literal "true", so an absent field
     * reads as unmuted.
     */
    private fun takeApp(r: JsonObject): Boolean {
        val status = r.obj("status") ?: return false
        status.obj("volume")?.let { v ->
            playerState.value = playerState.value.copy(
                volume = v.num("level")?.toFloat() ?: playerState.value.volume,
                muted = (v["muted"] as? JsonPrimitive)?.content == "true",
            )
        }
        val app = (status["applications"] as? JsonArray)
            ?.filterIsInstance<JsonObject>()?.firstOrNull { it.str("appId") == APP }
            ?: return false
        // A transportId is required, while a missing sessionId is stored as null without failing.
        transport = app.str("transportId") ?: return false
        session = app.str("sessionId")
        return true
    }

    /**
     * Routes each message by namespace; request replies reach the caller separately, and this
     * handler covers unsolicited updates.
     */
    private fun onMessage(ns: String, source: String, m: JsonObject) {
        val type = m.str("type")
        when (ns) {
            RECEIVER -> if (type == "RECEIVER_STATUS") {
                // Captured before takeApp runs; a status without the app counts as a loss only
                // once a session and transport were already known and disconnect has not started.
                val known = session
                if (!takeApp(m) && known != null && transport != null && !left) {
                    lost.value = "The device stopped playing"
                }
            }
            MEDIA -> when (type) {
                "LOAD_CANCELLED", "INVALID_REQUEST", "LOAD_FAILED", "ERROR" -> if (!loading) failed()
                "MEDIA_STATUS" -> ((m["status"] as? JsonArray)?.firstOrNull() as? JsonObject)?.let(::status)
            }
            // Only a CLOSE coming from the app's own transport counts as losing the device.
            CONNECTION -> if (type == "CLOSE" && source == transport && !left) {
                lost.value = "The device closed the connection"
            }
        }
    }

    /**
     * Leaves position and duration as they were, so the error shows at the last known point.
     */
    private fun failed() {
        playerState.value = playerState.value.copy(
            playing = false, buffering = false,
            error = tr("The TV couldn't play this video"),
        )
    }

    /**
     * Applies one media status entry. While loading, everything is dropped, including the session
     * id, so stale statuses from the previous item can't overwrite the new one.
     */
    private fun status(m: JsonObject) {
        val statusId = m.num("mediaSessionId")?.toInt()
        if (loading) return
        if (statusId != null) media = statusId
        val stateName = m.str("playerState") ?: return
        val reason = m.str("idleReason")
        // Loop by seeking back to the start once the item has finished.
        if (stateName == "IDLE" && reason == "FINISHED" && loop) {
            val dest = transport ?: return
            val id = media ?: return
            val out = channel ?: return
            out.send(MEDIA, dest, buildJsonObject {
                put("type", "SEEK"); put("mediaSessionId", id)
                put("currentTime", 0); put("resumeState", "PLAYBACK_START")
            })
            return
        }
        // A receiver-side playback error ends up in the same error state as a failed LOAD.
        if (stateName == "IDLE" && reason == "ERROR") { failed(); return }
        // The receiver reports seconds; for example 12.5 becomes 12500 ms. A duration of zero or
        // less is ignored and the current one kept.
        val time = m.num("currentTime")?.times(1000)?.toLong()
        val length = m.obj("media")?.num("duration")?.takeIf { it > 0 }?.times(1000)?.toLong()
        val ended = stateName == "IDLE" && reason == "FINISHED"
        val current = playerState.value
        // A PAUSED or IDLE state reads as not playing, and any new status clears an earlier error.
        playerState.value = current.copy(
            // Buffering keeps whatever playing state came before it.
            playing = stateName == "PLAYING" || (stateName == "BUFFERING" && current.playing),
            buffering = stateName == "BUFFERING",
            ended = ended,
            // A finished item sits at its known end.
            positionMs = if (ended && current.durationMs > 0) current.durationMs else time ?: current.positionMs,
            durationMs = length ?: current.durationMs, error = null,
            speed = m.num("playbackRate")?.toFloat() ?: current.speed,
        )
    }

    /**
     * Reloading the same video id keeps the chosen audio language and height; a different video
     * resets both to their defaults.
     */
    override fun load(s: Stream, o: PlayOptions) {
        val sameVideo = stream?.id == s.id
        stream = s
        opts = o
        loop = o.loop
        caption = o.captions
        // Translate only when the wanted language differs from the track's base language.
        translateTo = o.captions?.lang?.substringBefore('-')?.let { active -> o.captionLang?.takeIf { it != active } }
        // With no active captions, the standby caption is still sent as a track but not switched
        // on, since send only activates it when caption is set.
        sentCaption = caption ?: o.standbyCaption
        sentTranslate = if (caption != null) translateTo else o.standbyTranslate
        if (!sameVideo) { audioLang = null; height = 0 }

        // Offer only the heights and audio languages that can be cast.
        val heights = s.video.castable().map { it.height }.filter { it > 0 }.distinct().sortedDescending()
        // Pairs each language with its track name, falling back to the language; only the first
        // format per language is kept.
        val audio = s.audio.mapNotNull { f -> f.audioLang?.let { it to (f.audioTrackName ?: it) } }.distinctBy { it.first }
        // A fresh state replaces everything from the previous item, including error and ended;
        // only volume and mute carry over.
        playerState.value = PlayerState(
            videoId = s.id, buffering = true, positionMs = o.startMs,
            durationMs = s.lengthSec * 1000L,
            heights = heights, height = height, speed = o.speed,
            captions = caption, captionsTranslated = caption?.let { translateTo },
            audioTracks = audio, audioTrack = audioLang ?: s.audio.firstOrNull { it.audioDefault }?.audioLang,
            volume = playerState.value.volume, muted = playerState.value.muted,
        )
        // The start position and autoplay flag come straight from the options.
        send(o.startMs, o.autoplay)
    }

    /** Formats with an index range in one codec family: h264 if there is any, else vp9. */
    private fun List<Format>.castable(): List<Format> {
        val wanted = if (any { it.indexRange != null && it.codecFamily == "h264" }) "h264" else "vp9"
        return filter { it.indexRange != null && it.codecFamily == wanted }
    }

    /** Refetches a stream made of local files when the TV can't play the formats it holds. */
    private suspend fun forTv(s: Stream): Stream {
        // Only non-live streams with at least one local file URL are checked; all others are used
        // as they are.
        if (!(s.video + s.audio).any { it.url.startsWith("file:") } || s.live) return s
        // Keep it if a castable video fits the height cap and there is an indexed AAC track.
        val cap = if (height > 0) Int.MAX_VALUE else opts.maxHeight.coerceAtMost(1080)
        val video = s.video.castable()
        val videoFits = video.any { it.height <= cap }
        if (videoFits && s.audio.any { it.indexRange != null && it.codecFamily == "aac" }) return s
        // A fetch failure throws out of here and reaches send's catch, which marks the load
        // failed.
        return YouTube.stream(s.id).also { fresh ->
            // Only the still-current load gets to replace the stream.
            if (stream?.id == s.id) {
                stream = fresh
                // Refresh the quality and language menus from the new stream.
                val heights = fresh.video.castable().map { it.height }.filter { it > 0 }.distinct().sortedDescending()
                val audio = fresh.audio.mapNotNull { f -> f.audioLang?.let { it to (f.audioTrackName ?: it) } }.distinctBy { it.first }
                playerState.value = playerState.value.copy(heights = heights, audioTracks = audio, audioTrack = audioLang ?: fresh.audio.firstOrNull { it.audioDefault }?.audioLang)
            }
        }
    }

    /**
     * Returns silently before open or with no stream. The LOAD runs on a coroutine so the refetch,
     * manifest build and request don't block the caller.
     */
    private fun send(startMs: Long, autoplay: Boolean) {
        val s = stream ?: return
        val dest = transport ?: return
        // Only the newest load runs.
        loadJob?.cancel()
        // Set before launching so status and error messages are dropped until this LOAD is
        // answered.
        loading = true
        loadJob = scope.launch(Dispatchers.IO) {
            try {
                val stream = forTv(s)
                val base = CastServer.base(device.host)
                val info = buildJsonObject {
                    // Live streams, or ones without video formats, go out as HLS through the
                    // proxy; with no HLS URL the load fails.
                    if (stream.live || stream.video.isEmpty()) {
                        val hls = stream.hls ?: throw IOException("no stream")
                        put("contentId", CastServer.proxy(base, hls))
                        put("contentType", "application/x-mpegURL"); put("streamType", "LIVE")
                    } else {
                        // AAC tracks with an index range and without drc come first; if there are
                        // none, any indexed AAC track is used.
                        val aac = stream.audio.filter { it.indexRange != null && it.codecFamily == "aac" && !it.drc }
                            .ifEmpty { stream.audio.filter { it.indexRange != null && it.codecFamily == "aac" } }
                        // Prefer the chosen language, then the default track, then any of them.
                        val want = audioLang
                        val picked = (if (want != null) aac.filter { it.audioLang == want } else emptyList())
                            .ifEmpty { aac.filter { it.audioDefault } }
                            .ifEmpty { aac }
                        // The manifest lists proxied castable video formats, limited to the chosen
                        // height when one is set, and is served from this machine under the mpd
                        // name.
                        put("contentId", CastServer.text(base, Dash.manifest(stream.copy(
                            video = stream.video.castable().map { it.copy(url = CastServer.proxy(base, it.url)) }
                                .filter { height <= 0 || it.height == height },
                            audio = picked.map { it.copy(url = CastServer.proxy(base, it.url)) },
                        ), listOf("h264", "vp9"), if (height > 0) Int.MAX_VALUE else opts.maxHeight.coerceAtMost(1080)),
                            "application/dash+xml", "mpd"))
                        put("contentType", "application/dash+xml"); put("streamType", "BUFFERED")
                        // The receiver expects the duration in seconds.
                        put("duration", stream.lengthSec.toDouble())
                    }
                    putJsonObject("metadata") {
                        put("metadataType", 0)   // GenericMediaMetadata
                        // Option values win; an empty title or artist falls back to the stream's
                        // own.
                        put("title", opts.title.ifEmpty { stream.title })
                        put("subtitle", opts.artist.ifEmpty { stream.author })
                        if (opts.artwork.isNotEmpty()) putJsonArray("images") {
                            addJsonObject { put("url", opts.artwork) }
                        }
                    }
                    // sentCaption is used rather than caption, so a standby track is loaded too,
                    // ready to be switched on without a reload.
                    val cc = sentCaption
                    if (cc != null) putJsonArray("tracks") {
                        addJsonObject {
                            put("trackId", 1); put("type", "TEXT"); put("subtype", "SUBTITLES")
                            // The translation target is part of the caption URL, so changing it
                            // needs a new LOAD.
                            put("trackContentId",
                                CastServer.proxy(base, YouTube.captionUrl(cc, sentTranslate)))
                            put("trackContentType", "text/vtt")
                            // The language shown is the translation target when there is one, else
                            // the track's own language.
                            put("language", sentTranslate ?: cc.lang); put("name", cc.name)
                        }
                    }
                }
                // Track 1 starts active only when captions were actually chosen, not when only a
                // standby track is attached.
                val active = caption != null && sentCaption != null
                val loaded = channel!!.request(MEDIA, dest, buildJsonObject {
                    put("type", "LOAD"); session?.let { put("sessionId", it) }
                    put("media", info); put("autoplay", autoplay)
                    // Milliseconds to seconds, for example 90500 becomes 90.5; live items start at
                    // the live point instead.
                    if (!stream.live) put("currentTime", startMs / 1000.0)
                    putJsonArray("activeTrackIds") { if (active) add(1) }   // subtitles on straight away
                }, timeout = 30_000)
                // Cleared before the reply is applied, because status ignores everything while
                // loading is set.
                loading = false
                if (loaded.str("type") == "MEDIA_STATUS") {
                    ((loaded["status"] as? JsonArray)?.firstOrNull() as? JsonObject)?.let(::status)
                    // The LOAD carries no playback rate, so a non-default speed is sent again once
                    // a media session exists.
                    if (opts.speed != 1f) setSpeed(opts.speed)   // reapply a non-default speed
                    return@launch
                }
                // Any reply other than a media status counts as a failed load.
                failed()
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                // Any other error ends the pending state and shows a failure, unless disconnect
                // has begun.
                loading = false
                if (!left) failed()
            }
        }
    }

    /**
     * Does nothing without a transport or media session id, so controls used before the first
     * media status only change local state.
     */
    private fun cmd(type: String, fields: JsonObjectBuilder.() -> Unit = {}) {
        val dest = transport ?: return
        val id = media ?: return
        channel?.send(MEDIA, dest, buildJsonObject {
            put("type", type); put("mediaSessionId", id); fields()
        })
    }

    override fun play() {
        // Restart a finished item from the beginning.
        if (playerState.value.ended) seekTo(0)
        // The state is updated at once, without waiting for the receiver to confirm.
        cmd("PLAY"); playerState.value = playerState.value.copy(playing = true, ended = false)
    }

    override fun pause() { cmd("PAUSE"); playerState.value = playerState.value.copy(playing = false) }

    /**
     * Converts to seconds; for example 30000 ms is sent as 30.0.
     */
    override fun seekTo(ms: Long) {
        cmd("SEEK") { put("currentTime", ms / 1000.0) }
        playerState.value = playerState.value.copy(positionMs = ms, ended = false)
    }
    /**
     * Stored in opts as well, so a later reload reapplies the rate after its LOAD.
     */
    override fun setSpeed(x: Float) {
        cmd("SET_PLAYBACK_RATE") { put("playbackRate", x.toDouble()) }
        opts = opts.copy(speed = x)
        playerState.value = playerState.value.copy(speed = x)
    }

    /**
     * Choosing the current height again does not reload.
     */
    override fun setHeight(h: Int) {
        if (h == height) return
        height = h
        playerState.value = playerState.value.copy(height = h)
        again()
    }

    /**
     * A new track or translation needs a reload because both are baked into the loaded item.
     * Otherwise track 1 is toggled in place; passing null sends an empty list, which switches
     * subtitles off.
     */
    override fun setCaptions(c: Caption?, translateTo: String?) {
        caption = c
        this.translateTo = translateTo
        playerState.value = playerState.value.copy(captions = c, captionsTranslated = c?.let { translateTo })
        // For example, enabling the already-sent standby caption with the same translation only
        // toggles the track, with no reload.
        if (c != null && (c != sentCaption || translateTo != sentTranslate)) {
            sentCaption = c; sentTranslate = translateTo; again()
        } else cmd("EDIT_TRACKS_INFO") {
            putJsonArray("activeTrackIds") { if (c != null) add(1) }
        }
    }

    /**
     * Always reloads, even when the language is unchanged.
     */
    override fun setAudioTrack(lang: String) {
        audioLang = lang
        playerState.value = playerState.value.copy(audioTrack = lang)
        again()
    }

    /** Track/format changes need the item reloaded; this resumes it where it is. */
    private fun again() {
        // Captured before the buffering flag is set; buffering counts as playing, so a reload
        // during buffering still autoplays.
        val now = playerState.value
        // Nothing is reloaded before a stream has been loaded or after stop.
        if (stream == null) return
        playerState.value = now.copy(buffering = true)
        send(now.positionMs, now.playing || now.buffering)
    }

    /** Looping seeks back to the start when the receiver reports the item finished. */
    override fun setLoop(on: Boolean) { loop = on }

    /**
     * Clearing media stops polling and makes cmd a no-op; clearing stream makes again do nothing.
     * Only volume and mute survive the reset.
     */
    override fun stop() {
        loadJob?.cancel()
        loading = false
        cmd("STOP")
        media = null; stream = null
        playerState.value = PlayerState(volume = playerState.value.volume, muted = playerState.value.muted)
    }

    override fun setVolume(v: Float) {
        // Clamped to the receiver's range; for example 1.4 becomes 1.0 and -0.2 becomes 0.0.
        val level = v.coerceIn(0f, 1f)
        channel?.send(RECEIVER, "receiver-0", buildJsonObject {
            put("type", "SET_VOLUME"); putJsonObject("volume") { put("level", level.toDouble()) }
        })
        playerState.value = playerState.value.copy(volume = level)
    }

    /**
     * Only the muted flag is sent, so the level is left unchanged.
     */
    override fun setMuted(on: Boolean) {
        channel?.send(RECEIVER, "receiver-0", buildJsonObject {
            put("type", "SET_VOLUME"); putJsonObject("volume") { put("muted", on) }
        })
        playerState.value = playerState.value.copy(muted = on)
    }

    /**
     * Runs once. It stops the app, then closes the app connection, then the platform connection,
     * and only then the socket.
     */
    override fun disconnect() {
        if (left) return; left = true
        poll?.cancel()
        loadJob?.cancel()
        channel?.let { out ->
            session?.let {
                out.send(RECEIVER, "receiver-0", buildJsonObject { put("type", "STOP"); put("sessionId", it) })
            }
            transport?.let {
                out.send(CONNECTION, it, buildJsonObject { put("type", "CLOSE") }, wait = false)
            }
            out.send(CONNECTION, "receiver-0", buildJsonObject { put("type", "CLOSE") }, wait = false)
            out.close()
        }
    }

    /**
     * The device itself plays the video; locally only the casting view is shown.
     */
    @Composable
    override fun View(modifier: Modifier) = CastingView(device, modifier)

    /**
     * The app id and the connection, receiver and media namespaces used for every message.
     */
    private companion object {
        const val APP = "CC1AD845"   // Default Media Receiver
        const val CONNECTION = "urn:x-cast:com.google.cast.tp.connection"
        const val RECEIVER = "urn:x-cast:com.google.cast.receiver"
        const val MEDIA = "urn:x-cast:com.google.cast.media"
    }
}
