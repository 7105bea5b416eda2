/*
 * Wraps a Media3 ExoPlayer behind the VideoPlayer interface: it turns a Stream into an HLS or
 * inline DASH media item and publishes the player's status as a StateFlow of PlayerState. load
 * records the stream, options and caption choice, resets track selection and prepares the item
 * that item() builds. Player events and a 500 ms polling loop both call sync(), which copies
 * tracks, position and settings into state. The setters for height, speed, audio and captions edit
 * the track selection parameters, and setCaptions re-prepares the item when the wanted caption
 * isn't the one it carries. The Compose View hosts a PlayerView with a separate SubtitleView
 * styled from the caption fields, and frame() reads a tiny blurred snapshot from that view's
 * surface.
 */
package app.daldeno.android

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.LayoutInflater
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.viewinterop.AndroidView

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView

import app.daldeno.engine.Caption
import app.daldeno.engine.Dash
import app.daldeno.engine.Format
import app.daldeno.engine.Net
import app.daldeno.engine.Stream
import app.daldeno.engine.YouTube
import app.daldeno.ui.PlayOptions
import app.daldeno.ui.PlayerState
import app.daldeno.ui.VideoPlayer

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlin.coroutines.resume

/**
 * Each instance owns one ExoPlayer for its whole life, and that player's buffer sizes are fixed
 * from [heap], [weak], [tv] and [longBuffer] when the instance is constructed.
 */
class AndroidPlayer(private val ctx: Context) : VideoPlayer {

  /** Read when a player is built: a deeper buffer for players built afterwards. */
  companion object { @Volatile var longBuffer = false }

  /** Takes effect from the next player built; the load control is fixed at construction. */
  override fun setReadAhead(longBuffer: Boolean) { Companion.longBuffer = longBuffer }

  /**
   * The only writer of [state]: sync, load, stop and the error listener replace or update it.
   */
  private val _state = MutableStateFlow(PlayerState())
  override val state: StateFlow<PlayerState> = _state

  /**
   * SupervisorJob keeps one failed child, such as a stream refresh, from cancelling the polling
   * loop. Main keeps every player call made from these coroutines on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * Null when nothing is loaded. setCaptions, the error refresh and applyAudioBoost all do nothing
   * while it is null.
   */
  private var stream: Stream? = null
  private var caption: Caption? = null
  /**
   * Set only when a caption is chosen and its base language differs from the wanted one; otherwise
   * null.
   */
  private var translateTo: String? = null
  /** The caption the current media item carries, which may differ from the
   *  chosen [caption] (a standby caption, or none). */
  private var loadedCaption: Caption? = null
  private var loadedTranslate: String? = null
  private var view: PlayerView? = null
  /** Stream id and time of the last refresh after an HTTP error in [onPlayerError]:
   *  the same stream is refreshed at most once every three minutes. */
  private var refreshedId: String? = null
  /**
   * Measured with elapsedRealtime. Example: a refresh at 100_000 ms and an error at 250_000 ms
   * differ by 150_000, which is not over 180_000, so the same stream is not fetched again.
   */
  private var refreshedAt = 0L
  /**
   * True for the television UI mode or a leanback device. It turns on decoder filtering of the
   * DASH manifest and lowers the long-buffer byte target.
   */
  private val tv by lazy {
    (ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
        Configuration.UI_MODE_TYPE_TELEVISION ||
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
  }

  /**
   * DefaultDataSource sends http(s) through the OkHttp client and also reads the data: URI that
   * carries the DASH manifest. Media3 1.8.0's DashMediaSource fails on a manifest whose URI isn't
   * hierarchical (androidx/media#2688), so a data: URI is reported as data://manifest; the
   * representations' BaseURLs are absolute.
   */
  private val upstream = DefaultDataSource.Factory(ctx, OkHttpDataSource.Factory(Net.client))
  private val dataSource = DataSource.Factory {
    val d = upstream.createDataSource()
    object : DataSource by d {
      override fun getUri(): Uri? = d.uri?.let { if (it.scheme == "data") Uri.parse("data://manifest") else it }
    }
  }

  /** A small heap or a low-RAM device gets small buffers. */
  private val heap = Runtime.getRuntime().maxMemory()
  /**
   * 300L shl 20 is 300 MiB, so a 256 MiB heap counts as weak even on a device that isn't low-RAM.
   */
  private val weak by lazy {
    heap <= 300L shl 20 || (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
  }
  /**
   * Buffer example: on a normal device the buffer is 60 s minimum and 300 s maximum, with 30 s of
   * back buffer. A weak device gets 30 s, 90 s and 5 s. With longBuffer the maximum is 1_200 s and
   * the minimum 60 s.
   */
  private val exoPlayer = ExoPlayer
    .Builder(ctx)
    .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
    .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
    .setHandleAudioBecomingNoisy(true)
    .setSeekBackIncrementMs(10_000).setSeekForwardIncrementMs(10_000)
    // [weak]: short buffers. [longBuffer]: a much deeper read-ahead.
    .setLoadControl(
      DefaultLoadControl.Builder()
        .setBufferDurationsMs(
          /* minBufferMs = */ if (weak && !longBuffer) 30_000 else 60_000,
          /* maxBufferMs = */ if (longBuffer) 1_200_000 else if (weak) 90_000 else 300_000,
          /* bufferForPlaybackMs = */ 1_500, /* rebufferMs = */ 3_000,
        )
        // Back buffer for short rewinds without a re-fetch.
        .setBackBuffer(if (weak) 5_000 else 30_000, /* retainBackBufferFromKeyframe = */ true)
        // Byte caps, at most a third of the heap: [longBuffer] also prefers time
        // over the byte threshold, [weak] is held to the cap.
        .apply {
          // Example: a 512 MiB heap gives a cap of about 170 MiB. The cap is clamped to Int
          // because the builder takes an Int byte count.
          val cap = (heap / 3).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
          // Example: off TV with a 512 MiB heap, min(400 MiB, ~170 MiB) sets a target of about 170
          // MiB. With time prioritised over size, the time bounds still rule.
          if (longBuffer) setTargetBufferBytes(minOf((if (tv) 150 else 400) shl 20, cap)).setPrioritizeTimeOverSizeThresholds(true)
          else if (weak) setTargetBufferBytes(cap)
        }
        .build(),
    ).build()

  /** The underlying ExoPlayer. */
  val exo: ExoPlayer get() = exoPlayer

  /**
   * The options of the last load. item, setHeight, audioOnly, applyAudioBoost and the error
   * refresh all read them.
   */
  private var opts = PlayOptions()

  // Zoom fills the surface, cropping; kept here so a rebuilt view picks it up.
  private var zoomed = false

  /**
   * Applies at once to a live view; a view built later reads [zoomed] in its factory.
   */
  override fun setZoom(on: Boolean) {
    zoomed = on
    view?.resizeMode = if (on) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
  }

  /** Whether this device can decode [f] in hardware at its size and frame rate.
   *  Codecs it doesn't know, and formats without a size, pass. */
  internal fun decodes(f: Format): Boolean {
    // Maps the codec family to its platform MIME type; families not listed here are never
    // rejected.
    val mime = when (f.codecFamily) {
      "h264" -> MediaFormat.MIMETYPE_VIDEO_AVC
      "vp9" -> MediaFormat.MIMETYPE_VIDEO_VP9
      "av1" -> MediaFormat.MIMETYPE_VIDEO_AV1
      else -> return true
    }
    // The comparison below uses the shorter side of each, so portrait and landscape match. A
    // 3840x2160 format on a 1920x1080 screen fails because 2160 > 1080.
    if (f.width <= 0 || f.height <= 0) return true // no size to test
    // Nothing larger than the screen.
    if (screen.x > 0 && screen.y > 0 && minOf(f.width, f.height) > minOf(screen.x, screen.y)) return false
    // With no decoders listed at all, every known codec with a size is rejected.
    if (decoders.isEmpty()) return false
    for (info in decoders) {
      // Hardware decoders only.
      if (!info.isHardware) continue
      // MediaFormat's MIME constants are lowercase, so the supported types are lowercased before
      // the match.
      if (mime !in info.supportedTypes.map { it.lowercase() }) continue
      // No capability table, or a failed query, counts as capable.
      val capable = runCatching {
        val caps = info.getCapabilitiesForType(mime).videoCapabilities
        if (caps == null) true
        else if (f.fps > 0) caps.areSizeAndRateSupported(f.width, f.height, f.fps.toDouble())
        else caps.isSizeSupported(f.width, f.height)
      }.getOrDefault(true)
      // One capable hardware decoder is enough; the loop only falls through to false when none
      // qualifies.
      if (capable) return true
    }
    return false
  }

  /** On API 29+ ask the platform directly. Below that, judge by the component
   *  name: `omx.google.*`, `c2.android.*` and `.sw.` decoders are software. */
  private val MediaCodecInfo.isHardware: Boolean
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isHardwareAccelerated
    else {
      // Shadows the name property with its lowercased form for the prefix and substring tests.
      val name = name.lowercase()
      !(name.startsWith("omx.google.") || name.startsWith("c2.android.") || ".sw." in name)
    }

  /** setHeight stores a fixed height as minVideoHeight. Both 0 and Int.MAX_VALUE mean Auto and
   *  are reported as 0. */
  private fun fixedHeight() = exo.trackSelectionParameters.minVideoHeight.takeIf { it > 0 && it != Int.MAX_VALUE } ?: 0

  /** Mirrors the player's tracks, position and settings into [state]. */
  private fun sync() {
    // All video heights across every video group, with zeros dropped, de-duplicated and sorted
    // ascending; this feeds the height picker.
    val heights = exo.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
      .flatMap { g -> (0 until g.length).map { g.getTrackFormat(it).height } }
      .filter { it > 0 }.distinct().sorted()
    val picked = fixedHeight()
    // Only each group's first format is read. Groups with no language are dropped, the label falls
    // back to the language, and one entry is kept per language.
    val audioGroups = exo.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO && it.length > 0 }
    val audioTracks = audioGroups.mapNotNull { g ->
      val f = g.getTrackFormat(0)
      f.language?.let { it to (f.label ?: it) }
    }.distinctBy { it.first }
    val audioLang = audioGroups.firstOrNull { it.isSelected }?.getTrackFormat(0)?.language
    // The positional arguments follow PlayerState's parameter order. An unset duration becomes 0.
    // An error message stays only while the player still holds an error. translate is reported
    // only when a caption is chosen.
    _state.update {
      it.copy(
        stream?.id, exo.isPlaying, exo.playbackState == Player.STATE_BUFFERING,
        exo.currentPosition.coerceAtLeast(0L),
        exo.duration.takeIf { d -> d != C.TIME_UNSET } ?: 0L,
        exo.bufferedPosition.coerceAtLeast(0L), exo.playbackState == Player.STATE_ENDED,
        if (exo.playerError == null) null else it.error,
        heights, picked, exo.playbackParameters.speed, caption, translateTo.takeIf { caption != null },
        audioTracks, audioLang,
        renderedHeight = exo.videoFormat?.height?.coerceAtLeast(0) ?: 0,
      )
    }
  }

  /** Every decoder on the device, read once. */
  private val decoders by lazy { MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filterNot { it.isEncoder } }
  /** This device's display size: the ceiling [decodes] measures against. */
  private val screen by lazy { Util.getCurrentDisplayModeSize(ctx) }

  /** Codec preference for the DASH manifest, best first: codecs with a hardware
   *  decoder lead, the rest follow. */
  private val codecs: List<String> by lazy {
    // The set of lowercased MIME types that at least one hardware decoder claims.
    val hw = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
      .filter { !it.isEncoder && it.isHardware }
      .flatMap { it.supportedTypes.toList() }
      .map { it.lowercase() }.toSet()
    // Example: a normal device with hardware VP9 only gets [vp9, h264, av1]. A weak device with
    // hardware AV1 and VP9 gets [h264, av1, vp9], because distinct keeps only the first h264.
    buildList {
      if (weak) add("h264") // weak devices put h264 first
      if (MediaFormat.MIMETYPE_VIDEO_AV1 in hw) add("av1")
      if (MediaFormat.MIMETYPE_VIDEO_VP9 in hw) add("vp9")
      add("h264")
      // Codecs with no hardware decoder are still appended last, so the manifest can fall back to
      // them.
      add("vp9"); add("av1")
    }.distinct()
  }

  /**
   * Listeners are registered once for the player's life; captions and view may still be null when
   * their events arrive.
   */
  init {
    exo.addListener(object : Player.Listener {
      // A new audio session would leave an enhancer on the old one, so it is re-bound here.
      override fun onAudioSessionIdChanged(audioSessionId: Int) = applyAudioBoost(audioSessionId)

      // Runs after each batch of player events; the polling loop covers plain position progress,
      // which raises no events.
      override fun onEvents(player: Player, events: Player.Events) = sync()

      override fun onCues(cueGroup: CueGroup) {
        // Cues are dropped while no view exists; the factory and setCaptionStyle re-apply
        // exo.currentCues later.
        captions?.setCues(placed(cueGroup.cues))
      }

      override fun onPlayerError(error: PlaybackException) {
        // The message is stored first, so a failed or skipped refresh still leaves the error
        // visible.
        _state.update { it.copy(error = error.message ?: error.errorCodeName) }
        // A bad HTTP status: fetch the stream again and resume where it stopped.
        val s = stream ?: return
        val now = SystemClock.elapsedRealtime()
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS &&
          (refreshedId != s.id || now - refreshedAt > 180_000L)) {
          refreshedId = s.id; refreshedAt = now
          // The position is read now, before the coroutine suspends on the network fetch.
          val pos = exo.currentPosition
          scope.launch {
            // A failed fetch is swallowed and the error stays in state. The id check skips the
            // reload if another video was loaded or stop ran meanwhile.
            runCatching { YouTube.stream(s.id) }.onSuccess { fresh ->
              if (stream?.id == s.id) {
                val h = fixedHeight()
                load(fresh, opts.copy(startMs = pos, captions = caption, captionLang = translateTo, speed = exo.playbackParameters.speed))
                if (h > 0) setHeight(h)
              }
            }
          }
        }
      }
    })
    exo.addAnalyticsListener(object : AnalyticsListener {
      // A translated caption that fails to load falls back to the untranslated one.
      override fun onLoadError(
        t: AnalyticsListener.EventTime, info: LoadEventInfo, data: MediaLoadData,
        error: IOException, wasCanceled: Boolean,
      ) {
        // Only the caption the current item carries can be the failed load, including a standby
        // one.
        val c = loadedCaption ?: return
        // Matches the failed request's URI against the translated caption URL that item()
        // side-loaded.
        if (loadedTranslate != null && info.dataSpec.uri.toString() == YouTube.captionUrl(c, loadedTranslate)) {
          // Re-selects the chosen caption without translation; loadedTranslate then differs, so
          // setCaptions re-prepares the item. When only a standby caption is loaded, nothing
          // happens.
          caption?.let { setCaptions(it, null) }
        }
      }
    })
    // Keep position and buffer fresh while playing or loading.
    scope.launch {
      // Runs for the instance's life; while paused and idle it only waits.
      while (true) {
        if (exo.isPlaying || exo.isLoading) sync()
        delay(500)
      }
    }
  }

  /**
   * Every load replaces the media item and rebuilds track selection; settings are not merged
   * across videos.
   */
  override fun load(s: Stream, o: PlayOptions) {
    // Same video again: keep the audio language picked for it; a new video
    // starts from the default selection.
    val keptLang = exo.trackSelectionParameters.preferredAudioLanguages
      .firstOrNull()?.takeIf { stream?.id == s.id }
    // Must precede applyAudioBoost, which reads both stream and opts.audioBoost.
    stream = s; opts = o
    applyAudioBoost(exo.audioSessionId)
    caption = o.captions
    // Example: a caption with lang "en-US" and captionLang "en" gives null, since the base
    // languages match; captionLang "de" gives "de".
    translateTo = o.captionLang?.takeIf { o.captions != null && o.captions.lang.substringBefore('-') != it }
    // With no chosen caption the item may still carry the standby caption and translation, but the
    // text track stays disabled.
    loadedCaption = caption ?: o.standbyCaption
    loadedTranslate = if (caption != null) translateTo else o.standbyTranslate
    // A fresh state, so values from the previous video aren't shown while the new one buffers.
    _state.value = PlayerState(
      videoId = s.id, buffering = true, speed = o.speed,
      captions = caption, captionsTranslated = translateTo,
    )
    // Clear both height bounds so a fixed height from an earlier video doesn't carry over.
    exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
      .setMinVideoSize(0, 0)
      .setMaxVideoSize(Int.MAX_VALUE, o.maxHeight)
      .setPreferredAudioLanguage(keptLang)
      .setPreferredTextLanguage(caption?.lang)
      .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, caption == null)
      // No video decode in car mode or audio-only playback.
      .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, carMode || o.audioOnly)
      .build()
    // startMs is passed with the item so playback starts there without a separate seek.
    exo.setMediaItem(item(s), o.startMs)
    exo.repeatMode = if (o.loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    exo.setPlaybackParameters(PlaybackParameters(o.speed))
    // prepare comes after all parameters are set, so the first track selection already sees them.
    exo.prepare(); exo.playWhenReady = o.autoplay
  }

  /**
   * Reads [opts], [loadedCaption] and [loadedTranslate], so callers set those before building.
   */
  private fun item(s: Stream): MediaItem {
    val b = MediaItem.Builder().setMediaId(s.id)
      .setMediaMetadata(MediaMetadata.Builder()
        .setTitle(opts.title.ifEmpty { s.title }).setArtist(opts.artist.ifEmpty { s.author })
        .setArtworkUri(opts.artwork.takeIf { it.isNotEmpty() }?.let(Uri::parse))
        .build())
    // HLS for live streams or when there are no separate formats; otherwise a
    // DASH manifest built here and passed as a data URI.
    if (s.live || s.video.isEmpty()) {
      // Used for live streams and for streams with no separate video formats.
      b.setUri(s.hls).setMimeType(MimeTypes.APPLICATION_M3U8)
      if (s.live) {
        // Holds live playback about 8 s behind the edge and never closer than 5 s, adjusting speed
        // between 0.97 and 1.03 to stay there.
        b.setLiveConfiguration(MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(8_000)
          .setMinOffsetMs(5_000).setMinPlaybackSpeed(0.97f).setMaxPlaybackSpeed(1.03f).build())
      }
    } else {
      // A codec forced in the options goes first, ahead of the device preference.
      val order = if (opts.codec.isNotEmpty()) listOf(opts.codec) + codecs else codecs
      // On TVs, order codecs by the tallest rendition this device decodes and
      // leave out the formats it can't decode.
      val mpd = if (!tv) Dash.manifest(s, order)
      else {
        // Example: if h264 decodes up to 1080, vp9 up to 2160 and av1 nothing, the order is vp9,
        // h264, av1. Only formats with an index range count, and equal heights keep the preference
        // order.
        val sorted = if (opts.codec.isEmpty())
          codecs.sortedByDescending { c -> s.video.filter { it.codecFamily == c && it.indexRange != null && decodes(it) }.maxOfOrNull { it.height } ?: 0 }
        else order
        // Also hands decodes to the manifest builder as a per-format filter.
        Dash.manifest(s, sorted, filter = ::decodes)
      }
      // NO_WRAP keeps line breaks out of the base64, which would otherwise break the URI.
      b.setUri("data:application/dash+xml;base64," + Base64.encodeToString(mpd.toByteArray(), Base64.NO_WRAP))
        .setMimeType(MimeTypes.APPLICATION_MPD)
    }
    // The caption the item serves is [loadedCaption], side-loaded as WebVTT.
    loadedCaption?.let { c ->
      val url = YouTube.captionUrl(c, loadedTranslate)
      // One WebVTT track flagged default. Its URL already includes any translation, so switching
      // translation means a new item.
      b.setSubtitleConfigurations(listOf(
        MediaItem.SubtitleConfiguration.Builder(Uri.parse(url)).setMimeType(MimeTypes.TEXT_VTT)
          .setLanguage(c.lang).setLabel(c.name).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build(),
      ))
    }
    return b.build()
  }

  /**
   * After the end, play starts again from 0 instead of staying at the end.
   */
  override fun play() { if (exo.playbackState == Player.STATE_ENDED) exo.seekTo(0); exo.play() }
  override fun pause() = exo.pause()
  override fun seekTo(ms: Long) = exo.seekTo(ms)
  override fun setLoop(on: Boolean) { exo.repeatMode = if (on) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF }
  /**
   * sync runs at once so the new speed shows without waiting for a player event.
   */
  override fun setSpeed(x: Float) { exo.playbackParameters = PlaybackParameters(x); sync() }

  /**
   * Example: h = 720 sets both the minimum and maximum height to 720, so only 720p renditions are
   * eligible. sync then reports 720 as picked.
   */
  override fun setHeight(h: Int) {
    // A picked height fixes both bounds; 0 = Auto restores the load's ceiling.
    val b = exo.trackSelectionParameters.buildUpon()
    if (h <= 0) b.setMinVideoSize(0, 0).setMaxVideoSize(Int.MAX_VALUE, opts.maxHeight)
    else b.setMinVideoSize(0, h).setMaxVideoSize(Int.MAX_VALUE, h)
    exo.trackSelectionParameters = b.build(); sync()
  }

  /** Switches the caption track. A caption or translation the current item
   *  doesn't carry means re-loading the item at the current position. */
  override fun setCaptions(c: Caption?, translateTo: String?) {
    // With nothing loaded the call is ignored, and the choice is not remembered either.
    val s = stream ?: return
    caption = c; this.translateTo = translateTo
    // Turning captions off keeps the loaded caption's language preference and only disables the
    // text track.
    exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
      .setPreferredTextLanguage(c?.lang ?: loadedCaption?.lang).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, c == null).build()
    // Keep position and play/pause state across the re-load.
    if (c != null && (c != loadedCaption || translateTo != loadedTranslate)) {
      loadedCaption = c; loadedTranslate = translateTo
      // The position and playWhenReady are read before setMediaItem resets them.
      val at = exo.currentPosition; val wasPlaying = exo.playWhenReady
      exo.setMediaItem(item(s), at); exo.prepare(); exo.playWhenReady = wasPlaying; sync()
    } else sync()
  }

  /** Car mode: no video decode while it's on. */
  fun audioOnly(on: Boolean) {
    // load also reads carMode, so the mode survives later loads.
    carMode = on
    exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
      .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, on || opts.audioOnly).build()
  }

  private var carMode = false

  /**
   * A preference, not a fixed track. load keeps it when the same stream id is loaded again.
   */
  override fun setAudioTrack(lang: String) {
    exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon().setPreferredAudioLanguage(lang).build()
    sync()
  }
  /**
   * Clearing stream also stops the error refresh and the audio boost from acting on the old video.
   */
  override fun stop() {
    // Clear the item, not just stop.
    exo.stop(); exo.clearMediaItems(); stream = null
    // Release the boost.
    applyAudioBoost(C.AUDIO_SESSION_ID_UNSET)
    // Resets to an empty state with no id.
    _state.value = PlayerState()
  }

  /** A small, heavily blurred snapshot of the current video frame, or null
   *  when no frame can be read. */
  override suspend fun frame(): ImageBitmap? {
    // No view exists until View has been composed.
    val v = view?.videoSurfaceView ?: return null
    if (v.width == 0 || v.height == 0) return null
    // The frame is scaled down into this 32x18 bitmap, which is what keeps the blur cheap.
    val bmp = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888)
    val ok = runCatching {
      // TextureView copies synchronously. SurfaceView needs PixelCopy, whose callback on the main
      // looper resumes this coroutine with success or failure.
      when (v) {
        is TextureView -> v.getBitmap(bmp) != null
        is SurfaceView -> if (!v.holder.surface.isValid) false
          else suspendCancellableCoroutine { k ->
            PixelCopy.request(v, bmp, { k.resume(it == PixelCopy.SUCCESS) }, Handler(Looper.getMainLooper()))
          }
        else -> false
      }
    }.getOrDefault(false)
    if (!ok) return null
    val (w, h) = bmp.width to bmp.height
    var px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
    // Three box-blur passes in each direction.
    repeat(3) {
      px = blur(px, w, h, horizontal = true)
      px = blur(px, w, h, horizontal = false)
    }
    // Writes the blurred pixels back into the same bitmap that is returned.
    bmp.setPixels(px, 0, w, 0, 0, w, h)
    return bmp.asImageBitmap()
  }

  /** One 1-D pass of a box blur with [r]-pixel radius over packed ARGB
   *  pixels; the output is opaque. */
  private fun blur(src: IntArray, w: Int, h: Int, horizontal: Boolean, r: Int = 2): IntArray {
    // A new array, because reading from the array being written would blur already-blurred
    // neighbours.
    val out = IntArray(src.size)
    for (y in 0 until h) for (x in 0 until w) {
      var ar = 0; var ag = 0; var ab = 0
      // Clamping at the edges repeats the border pixel, so edge pixels still average 5 samples.
      for (k in -r..r) {
        val p = if (horizontal) src[y * w + (x + k).coerceIn(0, w - 1)]
          else src[(y + k).coerceIn(0, h - 1) * w + x]
        // Alpha is ignored; only the red, green and blue channels are summed.
        ar += (p shr 16) and 0xFF; ag += (p shr 8) and 0xFF; ab += p and 0xFF
      }
      val n = 2 * r + 1
      // Integer division truncates. Example: red values 10, 20, 30, 40, 50 sum to 150, and 150 / 5
      // = 30.
      out[y * w + x] = (0xFF shl 24) or ((ar / n) shl 16) or ((ag / n) shl 8) or (ab / n)
    }
    return out
  }

  /** YouTube-style captions: white text on a dark box whose opacity follows
   *  the caption background setting. */
  private fun youTubeLook(v: SubtitleView) {
    // captionBg is a percentage. Example: 75 maps to 75 * 255 / 100 = 191, and values outside 0..100
    // are clamped.
    val alpha = (captionBg * 255 / 100).coerceIn(0, 255)
    val bg = (alpha shl 24) or 0x080808
    // An outline only when the box is fully transparent.
    v.setStyle(
      CaptionStyleCompat(
        Color.WHITE, bg, Color.TRANSPARENT,
        if (alpha == 0) CaptionStyleCompat.EDGE_TYPE_OUTLINE
        else CaptionStyleCompat.EDGE_TYPE_NONE,
        Color.BLACK, null,
      ),
    )
    // captionSize is a percentage of the 0.05863 base fraction of the view height; 100 gives
    // 0.05863.
    v.setFractionalTextSize(captionSize * 0.05863f / 100f)
    // Position 1 raises captions to 20% bottom padding; the others use 8%.
    v.setBottomPaddingFraction(if (captionPos == 1) 0.2f else 0.08f)
    v.setApplyEmbeddedStyles(false) // our style, not the track's
  }

  /**
   * Percentage; 100 is the base text size.
   */
  @Volatile private var captionSize = 100
  /**
   * Percentage opacity of the caption box.
   */
  @Volatile private var captionBg = 75
  /**
   * 0 is the default bottom placement, 1 is raised, and 2 is stacked from the top by placed.
   */
  @Volatile private var captionPos = 0
  /**
   * The values are stored first, so a view built later picks them up. post runs the restyle on the
   * view's own thread.
   */
  override fun setCaptionStyle(size: Int, bg: Int, pos: Int) {
    captionSize = size; captionBg = bg; captionPos = pos
    val v = captions ?: return
    v.post {
      youTubeLook(v)
      v.setCues(placed(exo.currentCues.cues))
    }
  }

  /** Our own caption view, drawn over the video in place of PlayerView's. */
  private var captions: SubtitleView? = null

  /** Position 2 stacks cues from the top, each starting on the line after
   *  the previous cue's text; any other position just centres them. */
  private fun placed(cues: List<Cue>): List<Cue> {
    // Any position but 2 leaves the vertical placement to the cue or the default line.
    if (captionPos != 2) return cues.map { centred(it) }
    val placed = ArrayList<Cue>(cues.size)
    var top = 1
    for (c in cues) {
      // A cue with no text counts as one line.
      val lines = c.text?.lines()?.size ?: 1
      placed += centred(c).buildUpon()
        .setLine((top).toFloat(), Cue.LINE_TYPE_NUMBER).setLineAnchor(Cue.ANCHOR_TYPE_START).build()
      top += lines
    }
    return placed
  }

  /** Drops a cue's horizontal position and size so it renders centred, and a
   *  negative line number so it falls back to the default line. No-ops for a
   *  cue already in that shape. */
  private fun centred(c: Cue): Cue {
    val b = c.buildUpon()
    // The anchor is reset together with position and size, so no stale anchor moves the centred
    // cue.
    if (c.position != Cue.DIMEN_UNSET || c.size != Cue.DIMEN_UNSET)
      b.setPosition(Cue.DIMEN_UNSET).setPositionAnchor(Cue.TYPE_UNSET).setSize(Cue.DIMEN_UNSET)
    // Negative line numbers count from the bottom; clearing them lets the bottom padding setting
    // decide.
    if (c.lineType == Cue.LINE_TYPE_NUMBER && c.line < 0f)
      b.setLine(Cue.DIMEN_UNSET, Cue.TYPE_UNSET)
    return b.build()
  }

  /** The loudness enhancer bound to the current audio session, if boost is on. */
  private var audioBoost: LoudnessEnhancer? = null

  /** Releases any previous enhancer, then binds a new one (+3 dB) to [sessionId]
   *  when a stream is loaded and asks for boost. Session 0 = no boost. */
  private fun applyAudioBoost(sessionId: Int) {
    // Always released first, so a session change or a boost turned off never leaves an enhancer
    // bound.
    audioBoost?.release()
    audioBoost = null
    // Example: boost on with session 42 binds an enhancer; session 0, no stream, or boost off
    // leaves none.
    if (stream != null && sessionId > 0 && opts.audioBoost) {
      audioBoost = runCatching {
        LoudnessEnhancer(sessionId).also {
          try {
            // The gain is in millibels: 300 mB is +3 dB.
            it.setTargetGain(300)
            it.setEnabled(true)
          } catch (e: RuntimeException) {
            it.release()
            throw e
          }
        }
      }.getOrNull()
    }
  }

  @OptIn(UnstableApi::class)
  @Composable
  override fun View(modifier: Modifier) {
    // Collected so that update re-runs when playing changes and keepScreenOn follows it.
    val s by state.collectAsState()
    AndroidView(
      modifier = modifier,
      factory = { c ->
        // API 34+ uses PlayerView's default surface; older releases inflate the
        // player_texture layout.
        val surface: PlayerView = if (Build.VERSION.SDK_INT >= 34) PlayerView(c)
        else LayoutInflater.from(c).inflate(app.daldeno.android.R.layout.player_texture, null) as PlayerView
        surface.layoutParams = android.view.ViewGroup.LayoutParams(-1, -1)
        surface.setShowNextButton(false)
        surface.setShowPreviousButton(false)
        surface.setShowSubtitleButton(true)
        surface.setShutterBackgroundColor(Color.TRANSPARENT)
        surface.setResizeMode(if (zoomed) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT)
        surface.player = exo
        // PlayerView's own captions are hidden; ours ([captions]) are drawn in
        // the overlay frame over the video instead.
        surface.subtitleView?.visibility = android.view.View.GONE
        val ours = androidx.media3.ui.SubtitleView(c).apply {
          // Fills the overlay frame, so cue positions are relative to the whole video area.
          layoutParams = android.widget.FrameLayout.LayoutParams(-1, -1)
          // Styled once at creation; later style changes arrive through setCaptionStyle.
          youTubeLook(this)
        }
        surface.overlayFrameLayout?.addView(ours)
        ours.setCues(placed(exo.currentCues.cues))
        captions = ours
        view = surface
        surface
      },
      onRelease = { v -> v.player = null; if (view === v) { view = null; captions = null } },
      update = { v ->
        // Our own controls, not ExoPlayer's.
        v.useController = false
        if (v.player !== exo) v.player = exo
        v.keepScreenOn = s.playing
      },
    )
  }
}
