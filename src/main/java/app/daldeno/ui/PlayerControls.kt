/*
 * Draws the video surface with its overlay controls, and turns keyboard, remote, pointer and
 * accessibility input into calls on the shared player and playback objects. VideoArea stacks the
 * player view and Controls. Controls creates the mutable state holders (shown, pokes, jump, drag,
 * settings flags) once and passes the same instances to ControlsBox, the key handlers and the
 * overlays, so each of them reads and writes one shared set of values. A scrub moves from the
 * Track gesture through onDrag into a draft fraction, which the time labels show, and is committed
 * with seekTo when the pointer is released. The settings sheet and menu pick their page from one
 * string key held in a MutableState, and their rows write to the settings store or the playback
 * object. playerKey and playerSpeedChar are entry points for key input that arrives from outside
 * the overlay.
 */
package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.pow
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.daldeno.engine.Video
import kotlin.math.abs
import kotlin.ranges.coerceIn
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.TextStyle
import kotlin.math.min
import app.daldeno.rec.Learn
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.LocalIndication
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.CloseFullscreen
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.focus.onFocusChanged
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.onEach
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.ui.layout.ContentScale
import app.daldeno.engine.SponsorBlock
import coil3.compose.AsyncImage
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import kotlin.ranges.rangeTo
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.graphics.Path
import app.daldeno.engine.YouTube
import app.daldeno.engine.Sys
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.draw.drawBehind
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.ui.draw.clipToBounds as clipContentToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast

// The video area composable, the keyboard and speed handling for the player,
// and a few small helpers.

val SPEEDS = listOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

/**
 * Shared translucent backdrop for the speed, time and centre-button pills and the bezel pulse, so
 * they all match.
 */
private val PILL = Color(0x66000000)

/**
 * Height of the heat graph canvas drawn above the seek track; TrackContent shifts it up by half
 * this height plus half the track height so the graph's bottom edge meets the track's top edge.
 */
private val HEAT_H = 36.dp

/**
 * Code-to-display-name pairs for caption languages, LANGS first and then these extra entries.
 * langName and the "l" settings page go through it in this order, so if a code appeared twice the
 * first pair would win.
 */
private val CAPTION_LANGS = LANGS + listOf(
    "ar" to "العربية", "it" to "Italiano", "nl" to "Nederlands", "pl" to "Polski",
    "uk" to "Українська", "vi" to "Tiếng Việt", "th" to "ไทย", "fa" to "فارسی",
    "he" to "עברית", "ur" to "اردو", "sv" to "Svenska", "el" to "Ελληνικά",
    "cs" to "Čeština", "ro" to "Română", "hu" to "Magyar", "ms" to "Bahasa Melayu",
    "fil" to "Filipino", "ta" to "தமிழ்",
)

/**
 * False by default; SheetGroup provides true around the rows of a rounded touch group, and
 * SheetHeader, SheetLine and SheetRow read it to pick the segmented look.
 */
private val LocalSegmented: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Black box holding the player view at full size; the controls overlay is a later child of the
 * same box, so it is drawn over the video and is hit-tested before it. With showControls false
 * only the bare view is shown.
 */
@Composable
fun VideoArea(
    app: AppState,
    modifier: Modifier = Modifier,
    fullscreen: Boolean = false,
    sideGestures: Boolean = false,
    showControls: Boolean = true,
) {
    Box(modifier.background(Color.Black), contentAlignment = Alignment.TopStart) {
        app.player.View(Modifier.fillMaxSize())
        if (showControls) Controls(app, fullscreen, sideGestures)
    }
}

/**
 * Handles typed '>' and '<' character codes by stepping one entry through SPEEDS. It returns false
 * for any other character, or when nothing is loaded, so the caller can pass the character on.
 */
fun playerSpeedChar(app: AppState, ch: Int): Boolean {
    // The else branch returns from the whole function, not just from the when, so no other
    // character ever reaches the lookup below.
    val step = when (ch) { '>'.code -> 1; '<'.code -> -1; else -> return false }
    val s = app.player.state.value
    if (s.videoId == null) return false
    // The nearest rate at or above the current one, so a rate that isn't on the list
    // steps from there instead of jumping.
    val i = SPEEDS.indexOfFirst { it >= s.speed - 1e-2f }.takeIf { it >= 0 } ?: (SPEEDS.size - 1)
    // Worked example: at speed 1.0, 1.0 - 0.01 = 0.99 and the first entry at or above it is 1f at
    // index 3, so '>' gives index 4, which is 1.25. At 2f, '>' is clamped back to index 7, so the
    // rate stays 2f but the toast still shows.
    val next = SPEEDS[(i + step).coerceIn(0, SPEEDS.size - 1)]
    app.playback.speed = next
    // The toast reads "Normal" for 1f and otherwise the rate with an x, such as 1.5x.
    app.toast(if (next == 1f) tr("Normal") else "${next}x")
    return true
}

/**
 * Keyboard for whatever's playing: Space/K play/pause, ← → ±5s, J/L ±10s, C captions,
 * F fullscreen, M mute, ↑ ↓ volume, Home/0 back to the start, 1–9 seek to the matching
 * tenth, plus the media keys. With [shift]: N next, P previous, , and . step the speed.
 * Returns false when the key wasn't handled.
 */
fun playerKey(app: AppState, key: Key, shift: Boolean = false): Boolean {
    val p = app.player
    // A single snapshot taken before any action, so toggles such as play/pause and mute decide
    // from the state as it was when the key arrived, not from the effect of this key.
    val s = p.state.value

    // Seek relative to the current position, kept half a second short of the end.
    fun seekBy(p: SwitchPlayer, s: PlayerState, secs: Int) {
        // Worked example: at 3 s, -5 s gives -2000 ms, which clamps to 0. With a 60000 ms duration
        // at 58000 ms, +5 s gives 63000 ms, which clamps to 59500. With an unknown duration (0)
        // the upper bound is max(0, -500) = 0, so every relative seek lands on 0.
        p.seekTo((s.positionMs + secs * 1000L).coerceIn(0L, max(0L, s.durationMs - 500)))
    }

    // Clamps the new level to 0..1 and unmutes, so pressing up on a muted player makes it audible.
    // For example, 0.98 + 0.05 gives 1.0, and 0.03 - 0.05 gives 0.
    fun volumeBy(s: PlayerState, p: SwitchPlayer, state: AppState, delta: Float) {
        val v = (s.volume + delta).coerceIn(0f, 1f)
        p.volume = v
        p.muted = false
        // Only persist the level when not casting.
        if (state.casting.link == null) state.store.settings.update { it.copy(volume = v) }
    }

    // Step to the next or previous speed in [SPEEDS].
    fun speedStep(state: AppState, s: PlayerState, dir: Int) {
        // The same nearest-at-or-above lookup as playerSpeedChar. A speed above every entry finds
        // no match and starts from the last index.
        val i = SPEEDS.indexOfFirst { it >= s.speed - 1e-2f }.takeIf { it >= 0 } ?: (SPEEDS.size - 1)
        val next = SPEEDS[(i + dir).coerceIn(0, SPEEDS.size - 1)]
        state.playback.speed = next
        state.toast(if (next == 1f) tr("Normal") else "${next}x")
    }

    // Nothing is loaded, so no key is handled, shifted or not, and the caller can use it for
    // something else.
    if (s.videoId == null) return false
    // Shifted keys are checked first. A shifted key without a shift action falls through to the
    // plain table below, so Shift+K still toggles playback.
    if (shift) {
        when (key) {
            Key.N -> {
                // Shift+N reports the key as unhandled only when there is no next item and music
                // mode is off. In music mode skipNext is called even with next null.
                if (app.playback.next == null && !app.playback.music) return false
                app.playback.skipNext()
                return true
            }
            Key.P -> { app.playback.previous(); return true }
            Key.Comma -> { speedStep(app, s, -1); return true }
            Key.Period -> { speedStep(app, s, +1); return true }
            else -> {}
        }
    }
    when (key) {
        Key.C -> toggleCaptions(app, s)
        // Digit keys one to nine; Zero is handled with Home further down.
        Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine -> {
            // 1–9 land on the matching tenth of the video.
            val n = listOf(
                Key.One, Key.Two, Key.Three, Key.Four, Key.Five,
                Key.Six, Key.Seven, Key.Eight, Key.Nine,
            ).indexOf(key) + 1
            // With no known duration there is nothing to divide, so the key is left unhandled.
            if (s.durationMs <= 0L) return false
            // Integer arithmetic: with a duration of 600000 ms, key 3 seeks to 600000 * 3 / 10 =
            // 180000 ms, three minutes in.
            p.seekTo(s.durationMs * n / 10)
        }
        Key.MediaPrevious -> app.playback.previous()
        // Toggles from the snapshot: if the state said playing, the key pauses, whatever else
        // changed since.
        Key.Spacebar, Key.K -> if (s.playing) p.pause() else p.play()
        Key.DirectionLeft -> seekBy(p, s, -5)
        Key.DirectionRight -> seekBy(p, s, 5)
        Key.J -> seekBy(p, s, -10)
        Key.L -> seekBy(p, s, 10)
        // Writes app.full from the negation of app.fullscreen; the key toggles the current
        // fullscreen state.
        Key.F -> app.full = !app.fullscreen
        Key.M -> {
            // Players without volume control leave M, Up and Down unhandled so those keys can do
            // something else.
            if (!p.hasVolume) return false
            // Mute flips from the snapshot and leaves the stored volume level as it is.
            p.muted = !s.muted
        }
        Key.DirectionUp -> {
            if (!p.hasVolume) return false
            // Each press moves 0.05, so 20 presses go from silence to full level.
            volumeBy(s, p, app, +0.05f)
        }
        Key.DirectionDown -> {
            if (!p.hasVolume) return false
            volumeBy(s, p, app, -0.05f)
        }
        Key.Home, Key.Zero -> p.seekTo(0L)
        Key.MediaPlayPause -> if (s.playing) p.pause() else p.play()
        Key.MediaPlay -> p.play()
        Key.MediaPause -> p.pause()
        Key.MediaFastForward -> seekBy(p, s, 10)
        Key.MediaRewind -> seekBy(p, s, -10)
        // Unlike Shift+N, the media Next key is unhandled whenever next is null, even in music
        // mode.
        Key.MediaNext -> {
            if (app.playback.next == null) return false
            app.playback.skipNext()
        }
        else -> return false
    }
    // Every branch that gets here did something, so the key counts as consumed.
    return true
}

// Gamma-maps a 0–1 level to its perceived brightness and back.
internal fun Float.perceived(): Float = coerceIn(0f, 1f).toDouble().pow(1 / 2.2).toFloat()

/**
 * Inverse of perceived: 0.73 maps back to about 0.5. The result is floored at 0.004, so a
 * perceived level of 0 gives 0.004 rather than 0.
 */
internal fun Float.actual(): Float = coerceIn(0f, 1f).toDouble().pow(2.2).toFloat().coerceAtLeast(0.004f)

/**
 * Player overlay: auto-hiding controls, TV focus handling and, on touch devices,
 * the settings sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Controls(state: AppState, inFullscreen: Boolean, sideGestures: Boolean) {
    val touch = state.platform.touch
    val player = state.player
    // Both the State object and its delegated value are kept: the value drives this composition,
    // while the State is handed to handlers that outlive it and must read the latest snapshot.
    val psState = player.state.collectAsState()
    val ps by psState
    // Each holder is created once and handed down as the holder itself, not its value, so
    // ControlsBox, the handlers and the key functions all write the same instance that the effects
    // here are keyed on.
    val shownState = remember { mutableStateOf(true) }
    var shown by shownState
    // A counter whose value is never read for its own sake; any increment changes a key of the
    // auto-hide effect and restarts its delay.
    val pokesState = remember { mutableIntStateOf(0) }
    var pokes by pokesState
    val draggingState = remember { mutableStateOf<Float?>(null) }
    val dragging by draggingState
    // Direction (-1 or 1) and the total seconds of the jump being shown by the ripple; null hides
    // it. jumpKey is bumped on each jump to restart both the ripple animation and the clear timer
    // below.
    val jumpState = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var jump by jumpState
    val tapAt = remember { mutableStateOf(Offset.Zero) }
    val jumpKeyState = remember { mutableIntStateOf(0) }
    val jumpKey by jumpKeyState
    // Non-null shows the speed badge at the top centre of ControlsBox; the holder goes to the tap
    // handler.
    val fast = remember { mutableStateOf<Float?>(null) }
    val settingsOpenState = remember { mutableStateOf(false) }
    var settingsOpen by settingsOpenState
    // Target position and signed delta in milliseconds for the seek bubble in ControlsBox; null
    // hides it.
    val swipeValue = remember { mutableStateOf<Pair<Long, Long>?>(null) }
    // bezelTick counts play/pause pulses, and each increment replays the centre pulse; bezelPlay
    // picks whether that pulse shows the play or the pause glyph.
    val bezelTick = remember { mutableIntStateOf(0) }
    val bezelPlay = remember { mutableStateOf(false) }
    // Label and level shown by the level HUD; a label of "brightness" puts it on the end side, and
    // null hides it.
    val hint = remember { mutableStateOf<Pair<String, Float>?>(null) }

    // focus code is TV-only
    val tv = state.platform.tv
    // videoFocus sits on the gesture box so the remote can reach it when the bar is hidden;
    // playFocus goes to the play button in MouseOverlay.
    val videoFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    // toBar asks for focus to move into the bar and is set by Down or Up in controlsRemote;
    // tvInBar is reported back by the bar's focus listener.
    val toBarState = remember { mutableStateOf(false) }
    var toBar by toBarState
    val tvInBarState = remember { mutableStateOf(false) }
    var tvInBar by tvInBarState
    // Set when a KeyDown was swallowed only to reveal the controls, so that the matching KeyUp is
    // swallowed too and no handler sees half a key press.
    var tvSwallowUp by remember { mutableStateOf(false) }
    // Handlers started once inside pointerInput read the current playing flag and settings flag
    // through these, since their coroutines are not restarted when the values change.
    val playingState = rememberUpdatedState(ps.playing)
    val haptic = LocalHapticFeedback.current
    val settingsOpenNow = rememberUpdatedState(settingsOpen)

    // auto-hide the controls while playing, unless dragging or in the settings
    LaunchedEffect(shown, pokes, ps.playing, dragging, settingsOpen) {
        // Any change to the keys, including a pokes increment, cancels the pending delay and
        // starts a new one. Dragging, settings or a paused player stop the countdown altogether.
        // On touch the controls hide 3000 ms after the last poke.
        if (shown && ps.playing && dragging == null && !settingsOpen) {
            delay(if (touch) 3000 else 2500); shown = false
        }
    }
    // Clears the jump ripple 800 ms after the last bump. A second jump within that time restarts
    // the wait, so the totals keep adding up on one ripple.
    LaunchedEffect(jumpKey) {
        if (jump != null) {
            delay(800); jump = null
        }
    }
    if (tv) {
        // runCatching keeps a throw from requestFocus, for instance while the requester is not yet
        // attached to a node, out of the effect.
        LaunchedEffect(Unit) { videoFocus.runCatching { requestFocus() } }
        // every controls-hide leaves the bar and returns focus to the video
        LaunchedEffect(shown) { if (!shown) { tvInBar = false; videoFocus.runCatching { requestFocus() } } }
        // retry for ~600ms until the play button takes focus; stop once focus is in the bar
        LaunchedEffect(toBar, shown) {
            if (toBar && shown) {
                // toBar is reset on every exit path, so the next Down or Up, which sets it to true
                // again, changes the key and restarts this loop.
                repeat(10) {
                    delay(60)
                    if (tvInBar) {
                        toBar = false
                        return@LaunchedEffect
                    }
                    playFocus.runCatching { requestFocus() }
                }
                toBar = false
            }
        }
    }
    val blankPointer = state.platform.blankPointer
    val prefs by state.store.settings.state.collectAsState()
    // Double-tap seek is always on without touch; only touch devices follow the stored preference.
    val doubleTapSeek = !touch || prefs.doubleTapSeek
    val swipeGestures = prefs.swipeGestures
    BoxWithConstraints(
        Modifier.fillMaxSize().let {
            // The pointer is hidden only when the platform supplies an icon for it, the controls
            // are hidden and the video is playing; moving the mouse shows the controls and brings
            // the pointer back.
            if (blankPointer != null && !shown && ps.playing) it.pointerHoverIcon(blankPointer) else it
        }
            .let {
                // Preview key handlers run before the gesture box's onKeyEvent, so the first key
                // pressed while the controls are hidden never reaches controlsRemote.
                if (tv) it.onPreviewKeyEvent { event ->
                    if (settingsOpen) return@onPreviewKeyEvent false
                    when (event.type) {
                        KeyEventType.KeyDown -> {
                            // Every key down, handled or not, restarts the auto-hide timer.
                            pokes++
                            if (!shown && ps.playing) {
                                // the first key only reveals the controls
                                shown = true
                                tvSwallowUp = true
                                true
                            } else false
                        }
                        // Only the KeyUp that follows a swallowed KeyDown is eaten; later key ups
                        // pass through.
                        KeyEventType.KeyUp -> if (tvSwallowUp) {
                            tvSwallowUp = false
                            true
                        } else false
                        else -> false
                    }
                } else it
            }
            .pointerInput(touch) {
                // Runs on the Initial pass, ahead of the child gesture handlers, and never
                // consumes, so taps and drags still reach them; it only notes activity.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // Reads the settings flag through settingsOpenNow because this coroutine
                        // is keyed only on touch and would otherwise keep the value it started
                        // with.
                        if (settingsOpenNow.value) continue
                        // any pointer activity restarts the auto-hide timer
                        pokes++
                        when (event.type) {
                            // With a mouse any movement shows the controls. On touch a press shows
                            // them only while paused; while playing, revealing them is left to the
                            // tap handler.
                            PointerEventType.Move -> if (!touch) shown = true
                            PointerEventType.Press -> if (!playingState.value) shown = true
                        }
                    }
                }
            }
    ) {
        // Receives the BoxWithConstraints scope so it can align its layers and take the maximum
        // width in pixels.
        ControlsBox(
            inFullscreen, player, touch, state, haptic, doubleTapSeek, playingState, psState, sideGestures,
            swipeGestures, tv, videoFocus, jumpState, jumpKeyState, toBarState, shownState, pokesState,
            swipeValue, bezelPlay, bezelTick, tapAt, fast, hint, playFocus, draggingState,
            settingsOpenState, tvInBarState, this
        )
    }
    // On touch the settings live in this bottom sheet, skipping the half-open state. Without touch
    // the same pages open in the dropdown inside MouseOverlay instead.
    if (touch && settingsOpen) {
        ModalBottomSheet(onDismissRequest = { settingsOpen = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
                SettingsSheetContent(state, settingsOpenState)
            }
    }
}

/**
 * Reads the State when called, so handlers holding the State object see the latest player snapshot
 * rather than one captured at creation.
 */
internal fun currentPlayerState(state: State<PlayerState>): PlayerState = state.value

/**
 * The get and set helpers below only read or write the holder they are given, so every caller
 * shares the holders created in Controls.
 */
internal fun setPokeValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setJumpValue(state: MutableState<Pair<Int, Int>?>, value: Pair<Int, Int>) {
    state.value = value
}

internal fun setJumpTick(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setShownValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun controlsLambda9(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun pokeValue(state: MutableIntState): Int {
    return state.intValue
}

private fun controlsLambda15(state: MutableState<Float?>): Float? {
    return state.value
}

internal fun jumpValue(state: MutableState<Pair<Int, Int>?>): Pair<Int, Int>? {
    return state.value
}

private fun controlsLambda21(state: MutableState<Offset>): Offset {
    return state.value
}

internal fun controlsLambda22(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

internal fun jumpTickValue(state: MutableIntState): Int {
    return state.intValue
}

private fun controlsLambda27(state: MutableState<Float?>): Float? {
    return state.value
}

internal fun controlsLambda30(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun controlsLambda31(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun controlsLambda33(state: MutableState<Pair<Long, Long>?>): Pair<Long, Long>? {
    return state.value
}

internal fun controlsLambda36(state: MutableIntState): Int {
    return state.intValue
}

private fun controlsLambda39(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun controlsLambda40(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun controlsLambda42(state: MutableState<Pair<String, Float>?>): Pair<String, Float>? {
    return state.value
}

private fun controlsLambda47(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setToBarValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun controlsLambda50(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun controlsLambda51(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun controlsLambda53(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun controlsLambda54(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun controlsSeekBy(player: SwitchPlayer, state: State<PlayerState>, seconds: Int) {
    // Same clamp as seekBy in playerKey (0 to half a second short of the end), but it reads the
    // State on each call, so a long-lived handler seeks from the current position.
    player.seekTo((currentPlayerState(state).positionMs + seconds * 1000L).coerceIn(0L, max(0L, currentPlayerState(state).durationMs - 500)))
}

internal fun controlsToggle(player: SwitchPlayer, state: State<PlayerState>) {
    // Pauses when the latest state says playing, otherwise plays; the early return keeps the two
    // branches apart.
    if (currentPlayerState(state).playing) {
        player.pause()
        return
    }
    player.play()
}

// Handles a remote/D-pad key; returns whether the key was consumed.
internal fun controlsRemote(fullscreen: Boolean, appState: AppState, player: SwitchPlayer, playerState: State<PlayerState>, jump: MutableState<Pair<Int, Int>?>, jumpTick: MutableIntState, toBar: MutableState<Boolean>, shown: MutableState<Boolean>, poke: MutableIntState, key: Key): Boolean {
    when (key) {
        // Confirm: outside fullscreen it only enters fullscreen; once the video has ended it moves
        // to the next item if there is one, else restarts from 0; otherwise it toggles play/pause.
        Key.DirectionCenter,
        Key.Enter,
        Key.NumPadEnter -> {
            // When not fullscreen, confirm only sets full and leaves playback as it is.
            if (!fullscreen) {
                appState.full = true
            } else if (currentPlayerState(playerState).ended) {
                if (appState.playback.next != null) appState.playback.skipNext() else {
                    player.seekTo(0L)
                    player.play()
                }
            } else {
                controlsToggle(player, playerState)
            }
        }
        Key.DirectionLeft,
        Key.DirectionRight -> {
            // Outside fullscreen the arrows are left unhandled so the event continues to other
            // handlers.
            if (!fullscreen) return false
            val direction = if (key == Key.DirectionLeft) -1 else 1
            controlsSeekBy(player, playerState, direction * 10)
            val existing = jumpValue(jump)
            // Totals add up only in the same direction: (1, 10) followed by Right becomes (1, 20),
            // while Left after that starts over at (-1, 10). Each press seeks 10 s.
            val total = (if (existing != null && existing.first == direction) existing.second else 0) + 10
            setJumpValue(jump, direction to total)
            // Bumping the tick restarts the ripple's grow animation and Controls' 800 ms clear
            // timer.
            setJumpTick(jumpTick, jumpTickValue(jumpTick) + 1)
        }
        // Down shows the controls even when not fullscreen.
        Key.DirectionDown -> {
            // Down requests focus in the bar through Controls' retry loop, even outside
            // fullscreen.
            setToBarValue(toBar, true)
        }
        // Up does the same, but only in fullscreen; outside it the key goes unhandled.
        Key.DirectionUp -> {
            if (!fullscreen) return false
            setToBarValue(toBar, true)
        }
        else -> return playerKey(appState, key)
    }
    // Only keys handled in this table reach here: they reveal the controls and bump pokes to
    // restart the hide timer. Keys passed to playerKey return before this and do neither.
    setShownValue(shown, true)
    setPokeValue(poke, pokeValue(poke) + 1)
    return true
}

/**
 * Stacks the overlay layers inside Controls' box: first one full-size gesture box, then the level
 * HUD, jump ripple, bezel pulse, seek bubble, speed badge, spinner, controls overlay, sponsor
 * pill, zoom hint, up-next card and the thin progress line. Later layers are drawn above earlier
 * ones. All transient values come in as the holders created in Controls, and each layer reads them
 * during composition.
 */
@Composable
private fun ControlsBox(
    isFullscreen: Boolean,
    player: SwitchPlayer,
    touch: Boolean,
    appState: AppState,
    feedback: HapticFeedback,
    doubleTapSeek: Boolean,
    playingState: State<Boolean>,
    playerState: State<PlayerState>,
    sideGestures: Boolean,
    swipeGestures: Boolean,
    tv: Boolean,
    focusRequester: FocusRequester,
    jumpState: MutableState<Pair<Int, Int>?>,
    jumpKeyState: MutableIntState,
    toBarState: MutableState<Boolean>,
    shownState: MutableState<Boolean>,
    pokesState: MutableIntState,
    seekSource: MutableState<Pair<Long, Long>?>,
    bezelPlayState: MutableState<Boolean>,
    bezelTickState: MutableIntState,
    rippleOriginState: MutableState<Offset>,
    fastState: MutableState<Float?>,
    volumeOverlayState: MutableState<Pair<String, Float>?>,
    playFocus: FocusRequester,
    draggingState: MutableState<Float?>,
    settingsOpenState: MutableState<Boolean>,
    tvInBarState: MutableState<Boolean>,
    scope: BoxWithConstraintsScope,
) {
    // Width in pixels, passed to the tap handler and used as the ripple's spread radius.
    val maxWidth = scope.constraints.maxWidth.toFloat()
    // Zoom is local to this box: it is forced off when fullscreen ends and pushed to the player
    // each time it changes.
    val zoomState = remember { mutableStateOf(false) }
    LaunchedEffect(isFullscreen) { zoomSync(isFullscreen, zoomState) }
    val isZoomed = zoomState.value
    LaunchedEffect(isZoomed) { playerSync(player, zoomState) }
    // A value above 0 enables the zoom hint below, and each change of the value restarts
    // hintTimer.
    val zoomHintState = remember { mutableStateOf(0) }
    val haptic = LocalHapticFeedback.current
    var modifier: Modifier = Modifier.fillMaxSize()
    if (touch && isFullscreen) {
        // Pinch zoom is only wired up on touch in fullscreen. Dropping
        // the condition removes the handler from the chain.
        modifier = modifier.pointerInput(Unit, PinchZoomHandler(haptic, zoomState, zoomHintState))
    }
    if (tv) {
        // On TV the gesture box also holds the key handler; focusRequester is Controls'
        // videoFocus, and focusable lets the box keep focus when the bar is hidden.
        val keyHandler = RemoteKeyHandler(
            isFullscreen, appState, player, playerState, jumpState, jumpKeyState, toBarState,
            shownState, pokesState,
        )
        modifier = modifier.onKeyEvent(keyHandler).focusRequester(focusRequester).focusable()
    }
    // Only whether a duration is known takes part in the keys, not its value, so the drag gesture
    // is not restarted as the duration changes.
    val hasDuration = playerState.value.durationMs > 0L
    val video = appState.playback.video
    // Restarts the drag gesture when touch changes, when a duration first becomes known, or
    // when the video switches to or from live.
    val dragKeys = arrayOf(touch, hasDuration, video != null && video.live)
    val dragHandler = ScrubDragHandler(touch, appState, player, seekSource, feedback)
    // The keys are spread into pointerInput, so a change in any of them cancels the running
    // gesture and restarts it with a new handler.
    val scrubbing = modifier.pointerInput(*dragKeys, block = dragHandler)
    val tapHandler = PlayerTapHandler(
        touch, player, playerState, playingState, doubleTapSeek, maxWidth, appState, isFullscreen,
        bezelPlayState, bezelTickState, jumpState, rippleOriginState, jumpKeyState, shownState,
        pokesState, fastState, feedback,
    )
    // Duration and width are keys here, so a tap handler built with them is replaced when either
    // changes.
    val tapping = scrubbing.pointerInput(
        *arrayOf(touch, playerState.value.durationMs, maxWidth, doubleTapSeek),
        block = tapHandler,
    )
    val sideGestureHandler = SideGestureHandler(
        touch, isFullscreen, swipeGestures, sideGestures, appState, volumeOverlayState,
    )
    // One box carries the whole gesture chain built above: pinch zoom on touch in fullscreen, keys
    // on TV, then scrub, tap and side gestures.
    Box(
        tapping.pointerInput(
            *arrayOf(touch, isFullscreen, sideGestures, swipeGestures),
            block = sideGestureHandler,
        )
    )
    // Holds the last shown overlay value so it stays visible while fading out.
    val lastLevel = remember { mutableStateOf(Pair("volume", 0.0f)) }
    val level = volumeOverlayState.value
    // Copies the value during composition so lastLevel keeps the last label and level after the
    // source goes back to null.
    if (level != null) lastLevel.value = level
    AnimatedVisibility(
        visible = volumeOverlayState.value != null,
        modifier = with(scope) {
            // Brightness shows on the end side and any other kind on the start side, both 24 dp
            // from the edge.
            Modifier.align(
                if (lastLevel.value.first == "brightness") Alignment.CenterEnd else Alignment.CenterStart,
            )
        }.padding(horizontal = 24.dp),
        enter = fadeIn(tween(Motion.SHORT)),
        exit = fadeOut(tween(Motion.MEDIUM)),
    ) {
        LevelHudContent(isFullscreen, lastLevel)
    }
    val jump = jumpState.value
    // The ripple is composed only while a jump is set, so each new jump starts it from scratch.
    if (jump != null) {
        with(scope) { JumpRipple(
            jump.first,
            jump.second,
            rippleOriginState.value,
            jumpKeyState.intValue,
            maxWidth,
        ) }
    }
    if (bezelTickState.intValue > 0) {
        // Created the first time a tick arrives and kept afterwards; each new tick value
        // relaunches rippleAnimation from 0.
        val animatable = remember { Animatable(1.0f) }
        LaunchedEffect(bezelTickState.intValue) { rippleAnimation(animatable) }
        // Nothing is drawn once the pulse reaches 1. Worked example: at v = 0.5 the alpha is 0.5
        // and the scale 1.25; at v = 0 the alpha is 1 and the scale 1.
        if (animatable.value < 1.0f) {
            val pulseArea = with(scope) { Modifier.align(Alignment.Center) }.size(64.dp)
            val layerBlock: (GraphicsLayerScope) -> Unit = { layer ->
                val v = animatable.value
                layer.alpha = 1.0f - v
                val s = v * 0.5f + 1.0f
                layer.scaleX = s
                layer.scaleY = s
            }
            val pulse = pulseArea.graphicsLayer(layerBlock)
                .clip(CircleShape)
                .background(PILL)
            Box(pulse, contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = (if (bezelPlayState.value) Sym.playArrow else Sym.pause).fill,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = Color.White,
                )
            }
        }
    }
    // Holds the last seek preview so it stays visible while fading out.
    val seekPreviewHolder = remember { mutableStateOf(Pair(0L, 0L)) }
    val seek = seekSource.value
    if (seek != null) seekPreviewHolder.value = seek
    AnimatedVisibility(
        visible = seekSource.value != null,
        modifier = with(scope) { Modifier.align(Alignment.Center) },
        enter = fadeIn(tween(Motion.SHORT))
            .plus(scaleIn(initialScale = 0.92f)),
        exit = fadeOut(tween(Motion.SHORT))
            .plus(scaleOut(targetScale = 0.94f)),
    ) {
        // Target and delta come from the holder, not from seekSource, so the text is still there
        // while the bubble fades out.
        val (targetMs, deltaMs) = seekPreviewHolder.value
        val bubble = Modifier.clip(RoundedCornerShape(20.dp))
            .background(Color(2399141888L))
            .padding(22.dp, 12.dp)
        Column(
            modifier = bubble,
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = durationMs(targetMs),
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = (if (deltaMs < 0L) "-" else "+") + durationMs(abs(deltaMs)),
                color = accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
    AnimatedVisibility(
        visible = fastState.value != null,
        modifier = with(scope) { Modifier.align(Alignment.TopCenter) }.padding(top = 12.dp),
        enter = fadeIn(tween(Motion.SHORT)),
        exit = fadeOut(tween(Motion.SHORT)),
    ) {
        // Badge content is fixed and comes from ComposableSingletonsPlayerControls; only its
        // visibility depends on fastState.
        ComposableSingletonsPlayerControls.speedBadgeLambda(this)
    }
    // The spinner is hidden only when the controls are shown on touch.
    if (playerState.value.buffering && (!shownState.value || !touch)) {
        CircularProgressIndicator(
            modifier = with(scope) { Modifier.align(Alignment.Center) }.size(48.dp),
            color = Color.White,
            strokeWidth = 3.dp,
        )
    }
    // The overlay appears while the controls are shown or the video has ended, and also when
    // playback is paused without touch.
    val finished = shownState.value || playerState.value.ended ||
        (!playerState.value.playing && !touch)
    AnimatedVisibility(
        visible = finished,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // The overlay gets the draft drag holder and the pokes counter, so scrubbing on the bar
        // both previews and keeps the controls from hiding.
        OverlayContent(
            touch, appState, isFullscreen, playerState, player, playFocus,
            draggingState, pokesState, settingsOpenState, tv, tvInBarState,
        )
    }
    // Unlike the overlay above, this flag is true whenever playback isn't running, with or without
    // touch.
    with(scope) { SponsorPill(
        appState,
        shownState.value || playerState.value.ended || !playerState.value.playing,
    ) }
    // Off until the first hint request; after that the hint shows for hintTimer's 1200 ms after
    // each change.
    if (zoomHintState.value > 0) {
        val hintState = remember { mutableStateOf(false) }
        LaunchedEffect(zoomHintState.value) { hintTimer(hintState) }
        AnimatedVisibility(
            visible = hintState.value,
            modifier = with(scope) { Modifier.align(Alignment.TopCenter) }.padding(top = 28.dp),
            enter = fadeIn(tween(Motion.SHORT)),
            exit = fadeOut(tween(Motion.MEDIUM)),
        ) {
            // Reads the current zoom flag, so the text states the mode after the change.
            val label = tr(if (zoomState.value) "Zoomed to fill" else "Original size")
            Text(
                text = label,
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.clip(RoundedCornerShape(50))
                    .background(Color(2566914048L))
                    .padding(14.dp, 6.dp),
            )
        }
    }
    val ended = playerState.value.ended
    // Runs each time ended flips. When it flips back to false with an up-next card pending, the
    // card is cancelled; the change to true does nothing here.
    LaunchedEffect(ended) { upNextEffect(appState, playerState) }
    val upNext = appState.playback.upNext
    AnimatedVisibility(
        visible = upNext != null,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(tween(Motion.SHORT)),
        exit = fadeOut(tween(Motion.SHORT)),
    ) {
        // Keeps the last up-next video so the card stays visible while fading out.
        val upNextState = remember { mutableStateOf<Video?>(null) }
        // Copies the video during composition so the card keeps its content while fading out after
        // upNext becomes null.
        if (upNext != null) upNextState.value = upNext
        val shownUpNext = upNextState.value
        if (shownUpNext != null) UpNextCard(appState, shownUpNext, isFullscreen)
    }
    // The thin progress line replaces the full controls only outside fullscreen, while playing
    // with a known duration and with the controls hidden.
    if (!shownState.value && !isFullscreen && playerState.value.durationMs > 0L &&
        playerState.value.playing
    ) {
        val bottomEdge = with(scope) { Modifier.align(Alignment.BottomStart) }.fillMaxWidth()
        val progressLine = bottomEdge.height(2.dp).background(Color(1442840575))
        Box(
            progressLine,
            contentAlignment = Alignment.TopStart,
        ) {
            // Worked example: 30000 of 120000 ms fills a quarter of the width; a position past the
            // end is clamped to full width.
            val played = (playerState.value.positionMs.toFloat() /
                playerState.value.durationMs.toFloat()).coerceIn(0.0f, 1.0f)
            Box(
                Modifier.fillMaxWidth(played)
                    .height(2.dp)
                    .background(Red),
            )
        }
    }
}

// Leaving fullscreen drops the zoom, since only fullscreen can zoom.
private fun zoomSync(isFullscreen: Boolean, zoom: MutableState<Boolean>) {
    // Only turns zoom off; entering fullscreen leaves the flag as it is.
    if (!isFullscreen) setZoom(zoom, false)
}

/**
 * Sends the flag read through isZoom to the player every time the zoom state changes.
 */
private fun playerSync(player: SwitchPlayer, zoom: MutableState<Boolean>) = player.setZoom(isZoom(zoom))

// One tap pulse: from 0 to 1, after which nothing is drawn again.
private suspend fun rippleAnimation(pulse: Animatable<Float, AnimationVector1D>) {
    // Snapping to 0 first makes each tick replay the full 450 ms pulse, even when the previous one
    // is still running.
    pulse.snapTo(0f)
    pulse.animateTo(1f, tween(450))
}

// Shows the zoom hint for a moment.
private suspend fun hintTimer(shown: MutableState<Boolean>) {
    // Shows the hint and hides it after 1200 ms; a new request cancels this coroutine and starts
    // it again.
    shown.value = true
    delay(1200)
    shown.value = false
}

// A video that plays again (a seek back after the end) no longer waits to move on.
private fun upNextEffect(app: AppState, playerState: State<PlayerState>) {
    // Cancels only when the video is playing again and a card is pending; an ended video keeps its
    // countdown.
    if (!playerState.value.ended && app.playback.upNext != null) app.playback.cancelUpNext()
}

// Small state accessors and the composable content blocks used by Controls:
// the level HUD, the touch/mouse overlay and the settings sheet.

internal fun flagValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlagValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun indexValue(state: MutableState<Int>): Int = state.value

internal fun setIndexValue(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun levelValue(state: MutableState<Pair<String, Float>>): Pair<String, Float> = state.value

// Level HUD content: label and level of the current adjustment.
@Composable
private fun AnimatedVisibilityScope.LevelHudContent(
    tall: Boolean,
    level: MutableState<Pair<String, Float>>,
) {
    // Reads the held pair so the HUD keeps the last values while AnimatedVisibility fades it out.
    LevelHud(levelValue(level).first, levelValue(level).second, tall)
}

private fun rangeValue(state: MutableState<Pair<Long, Long>>): Pair<Long, Long> = state.value

// Overlay content: touch overlay or mouse overlay depending on the input mode.
// Every interaction bumps the HUD activity counter.
@Composable
private fun AnimatedVisibilityScope.OverlayContent(
    touchMode: Boolean,
    app: AppState,
    fullscreen: Boolean,
    playerState: State<PlayerState>,
    player: SwitchPlayer,
    focusRequester: FocusRequester,
    seekPreview: MutableState<Float?>,
    hudCount: MutableIntState,
    settingsOpen: MutableState<Boolean>,
    keyboardFocus: Boolean,
    barFocused: MutableState<Boolean>,
) {
    if (touchMode) {
        // These lambdas are remembered without keys because the holders they write were created
        // once in Controls and do not change for its lifetime.
        val onPreview: (Float) -> Unit = remember {
            { value: Float ->
                seekPreview.value = value
                hudCount.intValue = hudCount.intValue + 1
            }
        }
        val onPreviewEnd: () -> Unit = remember { { seekPreview.value = null } }
        // Keyed on the State and the player, so the lambda is rebuilt if either object is
        // replaced.
        val onSeek: (Long) -> Unit = remember(playerState, player) {
            { position: Long -> player.seekTo(position) }
        }
        val onActivity: () -> Unit = remember { { hudCount.intValue = hudCount.intValue + 1 } }
        // Only sets the flag; Controls sees it and shows the bottom sheet on touch.
        val onOpenSettings: () -> Unit = remember { { settingsOpen.value = true } }
        TouchOverlay(
            app,
            playerState.value,
            fullscreen,
            seekPreview.value,
            onPreview,
            onPreviewEnd,
            onSeek,
            onActivity,
            onOpenSettings,
        )
    } else {
        val onPreview: (Float) -> Unit = remember {
            { value: Float ->
                seekPreview.value = value
                hudCount.intValue = hudCount.intValue + 1
            }
        }
        val onPreviewEnd: () -> Unit = remember { { seekPreview.value = null } }
        // Opening or closing the menu counts as activity and restarts the hide timer.
        val onSettingsOpenChange: (Boolean) -> Unit = remember {
            { open: Boolean ->
                settingsOpen.value = open
                hudCount.intValue = hudCount.intValue + 1
            }
        }
        // Bar focus changes do not count as HUD activity.
        val onBarFocusChanged: (Boolean) -> Unit = remember { { value: Boolean -> barFocused.value = value } }
        MouseOverlay(
            app,
            playerState.value,
            fullscreen,
            seekPreview.value,
            onPreview,
            onPreviewEnd,
            settingsOpen.value,
            onSettingsOpenChange,
            if (keyboardFocus) focusRequester else null,
            onBarFocusChanged,
        )
    }
}

private fun sheetFlagValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setSheetFlagValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun videoValue(state: MutableState<Video>): Video = state.value

// Settings sheet content; dismissing closes the settings sheet.
@Composable
private fun ColumnScope.SettingsSheetContent(
    app: AppState,
    settingsOpen: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
    ) {
        // Closing sets the flag back to false, which removes the bottom sheet in Controls.
        val dismiss: () -> Unit = remember { { settingsOpen.value = false } }
        SettingsPages(app, dismiss = dismiss)
    }
}

/** Controls drawn over the video: top bar, transport buttons, time pills, seek bar and fullscreen actions. */
@Composable
private fun TouchOverlay(
    appState: AppState,
    playerState: PlayerState,
    fullscreen: Boolean,
    progress: Float?,
    onSeek: (Float) -> Unit,
    onSeekFinished: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onAction: () -> Unit,
    onSettings: () -> Unit,
) {
    val player = appState.player
    val haptics = LocalHapticFeedback.current
    // Toggled by a tap on the time pills
    var showRemaining by remember { mutableStateOf(false) }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x3D000000))
            .drawWithCache {
                // Cap each fade band at half the height so the two gradients don't overlap
                val band = min((if (fullscreen) 120.dp else 72.dp).toPx(), size.height / 2f)
                // Dark at the top edge and fading to transparent at the band's end; the bottom
                // brush mirrors it over the last band of the height.
                val toBlack = Brush.verticalGradient(listOf(Color(0x8C000000), Color.Transparent), 0f, band)
                val fromBlack = Brush.verticalGradient(
                    listOf(Color.Transparent, Color(0x8C000000)),
                    size.height - band,
                    size.height,
                )
                onDrawBehind {
                    drawRect(toBlack, size = Size(size.width, band))
                    drawRect(
                        fromBlack,
                        topLeft = Offset(0f, size.height - band),
                        size = Size(size.width, band),
                    )
                }
            }
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .align(Alignment.TopStart)
                .padding(horizontal = 4.dp, vertical = if (fullscreen) 8.dp else 0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Remembered per AppState so the button does not get a new click lambda on every
            // recomposition.
            IconButton(onClick = remember(appState) { { appState.back(false) } }) {
                Icon(
                    Sym.keyboardArrowDown.fill, tr(if (fullscreen) "Exit full screen" else "Minimize"),
                    Modifier.size(28.dp), tint = Color.White
                )
            }
            Column(Modifier.weight(1f)) {
                // Title and author only in fullscreen
                if (fullscreen) {
                    val video = appState.playback.video
                    Text(
                        video?.title.orEmpty(), color = Color.White,
                        style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    // The author line is drawn only when the video exists and has a non-empty
                    // author.
                    if (!video?.author.isNullOrEmpty()) {
                        Text(
                            video!!.author, color = Color(0xCCFFFFFF), style = MaterialTheme.typography.bodySmall,
                            maxLines = 1
                        )
                    }
                }
            }
            // PiP where the platform supports it, and not mid-cast
            if (appState.platform.canPip && appState.casting.link == null) {
                // The PiP button appears only where the platform supports it and no cast link is
                // active.
                IconButton(onClick = remember(appState) { { appState.platform.startPip() } }) {
                    Icon(Sym.pictureInPicture.fill, tr("Picture-in-picture"), tint = Color.White)
                }
            }
            // Cast and captions taps call onAction, which bumps the activity counter so the
            // controls stay up.
            CastButton(appState, onClick = { onAction() })
            CaptionsButton(appState, playerState) { onAction() }
            IconButton(onClick = onSettings) {
                Icon(Sym.settings.fill, tr("Settings"), tint = Color.White)
            }
        }

        // Center transport
        Row(
            Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(if (fullscreen) 56.dp else 28.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Previous calls onAction after moving back so the controls remain visible.
            SkipButton(Sym.skipPrevious.fill, tr("Previous"),
                onClick = remember(appState, onAction) { { appState.playback.previous(); onAction() } })
            PlayButton(playerState) {
                // An ended video restarts from 0 without haptics; pause and play get distinct
                // toggle haptics. Every path ends with onAction.
                if (playerState.ended) {
                    // Replay from the top
                    player.seekTo(0)
                    player.play()
                } else if (playerState.playing) {
                    haptics.performHapticFeedback(HapticFeedbackType.ToggleOff)
                    player.pause()
                } else {
                    haptics.performHapticFeedback(HapticFeedbackType.ToggleOn)
                    player.play()
                }
                onAction()
            }
            // Next is disabled when there is no next item; its click does not call onAction,
            // unlike Previous.
            SkipButton(
                Sym.skipNext.fill,
                tr("Next"),
                enabled = appState.playback.next != null,
                onClick = remember(appState) { { appState.playback.skipNext() } })
        }

        // In fullscreen the bottom group clears the navigation bar
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .then(if (fullscreen) Modifier.navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp) else Modifier),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A tap flips showRemaining and also calls onAction. The flag is passed back in
                // as showRemaining.
                TimePills(
                    appState, playerState, progress, showRemaining = showRemaining,
                    onToggleRemaining = remember(onAction) { { showRemaining = !showRemaining; onAction() } },
                )
                Spacer(Modifier.weight(1f))
                // The speed pill appears only off 1x and opens the settings sheet on tap.
                if (playerState.speed != 1f) {
                    Text(
                        "${playerState.speed}x",
                        color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .height(28.dp)
                            .clip(CircleShape)
                            .background(PILL)
                            .clickable(onClick = onSettings)
                            .wrapContentHeight()
                            .padding(horizontal = 12.dp),
                    )
                }
                FullscreenButton(appState, fullscreen)
            }
            Box(Modifier.padding(horizontal = if (fullscreen) 0.dp else 12.dp)) {
                // Dragging calls onSeek, which stores the draft fraction and bumps activity. On
                // release the fraction is turned into milliseconds and sought, then the draft is
                // cleared; for example, 0.5 of 200000 ms seeks to 100000.
                SeekBar(
                    appState,
                    playerState, progress, onSeek,
                    onSeekFinished = remember(player, playerState, onSeekFinished) {
                        { value: Float ->
                            player.seekTo((value * playerState.durationMs).toLong())
                            onSeekFinished()
                        }
                    }
                )
            }
            // Fullscreen-only actions drawn under the seek bar
            if (fullscreen) FullscreenActions(appState, onUserAction = remember(onAction) { { onAction() } })
        }
    }
}

// Row of like, dislike, watch-later and share actions shown in fullscreen; nothing is shown without a video.
@Composable private fun FullscreenActions(state: AppState, onUserAction: () -> Unit) {
    // With no video loaded the row is not drawn at all.
    val video = state.playback.video ?: return
    val lib by state.store.lib.state.collectAsState()
    // Likes and watch-later are lists of videos matched by id, while dislikes is checked by the id
    // alone.
    val likes = lib.likes.any { it.id == video.id }
    val dislikes = video.id in lib.dislikes
    val saved = lib.wl.any { it.id == video.id }
    Row(
        modifier = Modifier.height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Bar(
            if (likes) Sym.thumbUp.fill else Sym.thumbUp.outline,
            tr("Like"),
            onClick = remember(state, video, likes, onUserAction) {
                {
                    // Flips membership in the list. Only adding a like nudges the channel up by
                    // 1.0; removing it does not nudge.
                    state.store.setInList("likes", video, !likes)
                    if (!likes) Learn.nudgeChannel(state.store, video.channelId, video.author, 1.0)
                    onUserAction()
                }
            },
        )
        Bar(
            if (dislikes) Sym.thumbDown.fill else Sym.thumbDown.outline,
            tr("Dislike"),
            onClick = remember(state, video, dislikes, onUserAction) {
                {
                    state.store.setInList("dislikes", video, !dislikes)
                    // Adding a dislike nudges the channel down by 1.5; removing it does not nudge.
                    if (!dislikes) Learn.nudgeChannel(state.store, video.channelId, video.author, -1.5)
                    onUserAction()
                }
            },
        )
        Bar(
            if (saved) Sym.watchLater.fill else Sym.watchLater.outline,
            tr("Watch later"),
            onClick = remember(state, video, saved, onUserAction) {
                { state.store.setInList("wl", video, !saved); onUserAction() }
            },
        )
        // Share passes the title and a short link built from the video id, and does not call
        // onUserAction.
        Bar(
            Sym.share.outline,
            tr("Share"),
            onClick = remember(state, video) {
                { state.share(video.title, "https://youtu.be/${video.id}") }
            },
        )
    }
}

// On-screen level indicator for brightness and volume: percentage, vertical bar and icon.
@Composable
private fun LevelHud(
    kind: String,
    level: Float,
    tall: Boolean
) {
    // Only the bar is animated, with a stiff spring; the percentage text jumps straight to the new
    // level.
    val fill by animateFloatAsState(
        targetValue = level,
        animationSpec = spring(stiffness = 1400f)
    )
    // The volume icon turns to "off" only at exactly 0; any nonzero level shows the volume-up
    // glyph.
    val icon = if (kind == "brightness") {
        Sym.brightnessMedium.fill
    } else if (level == 0f) {
        Sym.volumeOff.fill
    } else {
        Sym.volumeUp.fill
    }
    Column(
        modifier = Modifier
            .width(52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(Color(0x8A000000))
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "${(100 * level).toInt()}",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Box(
            modifier = Modifier
                .padding(vertical = 12.dp)
                .width(8.dp)
                .height(if (tall) 150.dp else 84.dp)
                .clip(CircleShape)
                .background(Color(0x40FFFFFF)),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Fills from the bottom because the parent aligns to BottomCenter; the fraction is
            // clamped in case the spring overshoots.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(fill.coerceIn(0f, 1f))
                    .clip(CircleShape)
                    .background(Color.White)
            )
        }
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Color.White
        )
    }
}

// Scales the element down to pressedScale while the interaction source reports a press.
@Composable
private fun Modifier.squeeze(
    interactionSource: MutableInteractionSource,
    pressedScale: Float
): Modifier {
    // The press state comes from the same interaction source passed to clickable, so the squeeze
    // follows real presses only.
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (!pressed) 1f else pressedScale,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 700f)
    )
    return this.graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

/**
 * Round 52 dp skip button that squeezes to 82% while pressed. It fires a context-click haptic
 * before onClick; when disabled it dims the icon and ignores taps.
 */
@Composable
private fun SkipButton(icon: ImageVector, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val haptics = LocalHapticFeedback.current
    // Rebuilt only when the haptics or the callback change.
    val click = remember(haptics, onClick) {
        {
            haptics.performHapticFeedback(HapticFeedbackType.ContextClick); onClick()
        }
    }
    Box(
        modifier = Modifier
            .size(52.dp)
            .squeeze(interaction, 0.82f)
            .clip(CircleShape)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                enabled = enabled,
                onClick = click,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon, contentDescription = label,
            tint = if (enabled) Color.White else Color(0x4DFFFFFF),
            modifier = Modifier.size(36.dp)
        )
    }
}

@Composable
private fun PlayButton(state: PlayerState, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    // Buffering replaces the glyph with a spinner and disables the button, except after the end,
    // when Replay stays tappable.
    val showSpinner = state.buffering && !state.ended
    // 0: buffering, 1: ended, 2: playing, 3: paused
    val glyph = when {
        showSpinner -> 0
        state.ended -> 1
        !state.playing -> 3
        else -> 2
    }
    Box(
        modifier = Modifier
            .size(66.dp)
            .squeeze(interaction, 0.88f)
            .clip(CircleShape)
            .background(PILL)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                enabled = !showSpinner,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is animated as an int key, so changing between spinner, replay, play and pause
        // scales and fades the old glyph out and the new one in.
        AnimatedContent(
            targetState = glyph,
            contentAlignment = Alignment.Center,
            transitionSpec = {
                val spring = spring<Float>(dampingRatio = 0.7f, stiffness = 900f)
                (scaleIn(animationSpec = spring, initialScale = 0.6f) + fadeIn(tween(120))) togetherWith
                    (scaleOut(animationSpec = spring, targetScale = 0.6f) + fadeOut(tween(90)))
            },
        ) { target ->
            when (target) {
                0 -> CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp,
                    color = Color.White,
                )
                else -> Icon(
                    imageVector = if (target == 1) Icons.Filled.Replay else if (target == 3) Sym.PlayArrow.fill else Sym.Pause.fill,
                    contentDescription = if (target == 1) "Replay" else if (target == 3) "Play" else "Pause",
                    tint = Color.White,
                    modifier = Modifier.size(38.dp),
                )
            }
        }
    }
}

@Composable
private fun TimePills(state: AppState, ps: PlayerState, scrubFraction: Float?, showRemaining: Boolean, onToggleRemaining: () -> Unit) {
    // While scrubbing the pill shows the draft time: 0.25 of 400000 ms shows 100000 ms.
    val shownPos = if (scrubFraction != null) (scrubFraction * ps.durationMs).toLong() else ps.positionMs
    var showChapters by remember { mutableStateOf(false) }
    val chapters = state.playback.chapters
    // Last chapter that starts at or before the shown position
    val chapterTitle = chapters.lastOrNull { it.startMs <= shownPos }?.title
    val isLive = state.playback.video?.live == true
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier.height(28.dp).clip(CircleShape).background(PILL)
                .clickable(enabled = !isLive) { onToggleRemaining() }
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (isLive) {
                Box(Modifier.size(8.dp).background(Red, CircleShape))
                Text(tr("LIVE"), Modifier.padding(start = 6.dp), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
            } else {
                // Remaining time is clamped at 0, so a position past the duration shows "-0:00"
                // rather than a negative time.
                val text = if (showRemaining) "-" + durationMs((ps.durationMs - shownPos).coerceAtLeast(0)) else durationMs(shownPos)
                Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(" / " + durationMs(ps.durationMs), color = Color(0xB3FFFFFF), fontSize = 12.sp)
            }
        }
        // The chapter pill appears only when a chapter covers the shown time and has a title;
        // tapping it opens the chapters sheet.
        if (!chapterTitle.isNullOrEmpty()) {
            Row(
                Modifier.height(28.dp).clip(CircleShape).background(PILL)
                    .clickable { showChapters = true }
                    .padding(start = 12.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(chapterTitle, Modifier.widthIn(max = 160.dp), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Icon(Sym.chevronRight.outline, null, Modifier.size(16.dp), tint = Color(0xB3FFFFFF))
            }
        }
    }
    if (showChapters) ChaptersSheet(state) { showChapters = false }
}

// Circular button with a translucent dark background and a white icon; dimmed when disabled.
@Composable
private fun CenterButton(
    icon: ImageVector,
    contentDescription: String,
    size: Int,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.35f }
            .clip(CircleShape)
            .background(Color(0x4D000000))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription,
            modifier = Modifier.size((size * 0.58f).dp), tint = Color.White)
    }
}

// The mouse layout's window signals. There is no desktop window here: the pointer counts as over
// the window and no mouse motion arrives.
@Composable
private fun rememberWindowHoverState(): State<Boolean> = remember { mutableStateOf(true) }

/**
 * Its flow emits nothing, so the combine below is only ever driven by the initial 0L and the
 * window hover flow.
 */
private object swing { val mouse: kotlinx.coroutines.flow.Flow<Long> = kotlinx.coroutines.flow.emptyFlow() }

/**
 * Draws the controls for the current session only; without a session it returns at once, and only
 * the mouse layout, fading in and out with showOverlay, is drawn here.
 */
@Composable
fun PlayerControls(
    state: AppState,
    mouse: Boolean,
    modifier: Modifier = Modifier,
    overlayModifier: Modifier = Modifier,
    fullscreen: Boolean = false,
    focusRequester: FocusRequester? = null,
    onOverlayFocusChanged: (Boolean) -> Unit = {},
) {
    val s = state.playback.session ?: return
    val p = s.player
    val playerState by p.state.collectAsState()


    // Mouse mode: overlay appears on hover, hides after a moment idle.
    var showOverlay by remember { mutableStateOf(false) }
    // While the cursor is on the overlay we must not auto-hide it.
    var barFocused by remember { mutableStateOf(false) }
    val overWindow by rememberWindowHoverState()
    // Mirrors the hover State into a StateFlow so the long-running combine below sees each change.
    val overWindowFlow = remember { kotlinx.coroutines.flow.MutableStateFlow(true) }
    overWindowFlow.value = overWindow
    // Keyed on the session, so a new session restarts the timer with a fresh lastInteraction of 0.
    LaunchedEffect(s) {
        // Starting at 0 makes the first check compare against a time far in the past, so the
        // recent-activity test starts out false.
        var lastInteraction = 0L
        kotlinx.coroutines.flow.combine(
            kotlinx.coroutines.flow.merge(
                kotlinx.coroutines.flow.flowOf(0L),
                swing.mouse.onEach { lastInteraction = System.currentTimeMillis() },
            ),
            overWindowFlow,
        ) { _, cursorOver ->
            val show = System.currentTimeMillis() - lastInteraction < 2200 || cursorOver || barFocused
            // React immediately the moment the cursor entered the window.
            if (cursorOver) showOverlay = true
            if (show) showOverlay = true
            show
        }.collectLatest { should ->
            if (should) {
                delay(2200)
                if (!barFocused) showOverlay = false
            } else showOverlay = false
        }
    }

    // Draft position while dragging, reset for each new session.
    var draftFrac by remember(s) { mutableStateOf<Float?>(null) }
    // Null when the duration is unknown. Otherwise the draft or the real fraction, clamped; for
    // example, 45000 of 180000 ms gives 0.25.
    val pos = playerState.durationMs.takeIf { it > 0 }?.let { d ->
        (draftFrac ?: (playerState.positionMs.toFloat() / d)).coerceIn(0f, 1f)
    }
    var settingsMenu by remember { mutableStateOf(false) }

    if (mouse) {
        AnimatedVisibility(
            showOverlay,
            modifier = overlayModifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            MouseOverlay(
                state = state,
                playerState = playerState,
                fullscreen = fullscreen,
                position = pos,
                onPreviewSeek = { draftFrac = it },
                onCommitSeek = { draftFrac = null },
                expanded = settingsMenu,
                onSettingsMenuChange = { settingsMenu = it },
                focusRequester = focusRequester,
                onFocusChanged = { focused -> barFocused = focused },
            )
        }
        return
    }
}

@Composable
private fun MouseOverlay(
    state: AppState,
    playerState: PlayerState,
    fullscreen: Boolean,
    position: Float?,
    onPreviewSeek: (Float) -> Unit,
    onCommitSeek: () -> Unit,
    expanded: Boolean,
    onSettingsMenuChange: (Boolean) -> Unit,
    focusRequester: FocusRequester? = null,
    onFocusChanged: (Boolean) -> Unit = {},
) {
    val player = state.player
    Box(Modifier.fillMaxSize()) {
        // The title bar with back and comments only appears in fullscreen.
        if (fullscreen) {
            // Title bar shown on top of the video in fullscreen
            Row(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopStart)
                    .background(Brush.verticalGradient(listOf(Color(0x99000000), Color.Transparent)))
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back leaves fullscreen by clearing full.
                IconButton({ state.full = false }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
                }
                Text(
                    state.playback.video?.title ?: "",
                    Modifier.weight(1f),
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The comments toggle only appears when LocalSideComments is true, and it flips
                // fsComments.
                if (LocalSideComments.current) {
                    IconButton({ state.fsComments = !state.fsComments }) {
                        Icon(
                            if (state.fsComments) Sym.comment.fill else Sym.comment.outline,
                            tr("Comments"),
                            tint = Color.White,
                        )
                    }
                }
            }
        }
        // After the end a replay button, and a next button when there is a next item, sit in the
        // centre.
        if (playerState.ended) {
            Row(
                Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PlayButton(playerState) {
                    player.seekTo(0L)
                    player.play()
                }
                if (state.playback.next != null) {
                    SkipButton(Sym.skipNext.fill, tr("Next"), onClick = { state.playback.skipNext() })
                }
            }
        }
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .onFocusChanged { onFocusChanged(it.hasFocus) }
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xAA000000))))
                .padding(horizontal = 12.dp)
                .padding(top = 24.dp, bottom = 4.dp),
        ) {
            // The bar reports drag fractions through onPreviewSeek; release goes through
            // commitSeek, which seeks and then clears the draft.
            SeekBar(state, playerState, position, onPreviewSeek) { f ->
                commitSeek(player, playerState, onCommitSeek, f)
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // On TV this button carries the requester that Controls retries for focus.
                Bar(
                    (if (playerState.playing) Sym.pause else Sym.playArrow).fill,
                    tr(if (playerState.playing) "Pause" else "Play"),
                    focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier,
                ) {
                    if (playerState.ended) {
                        player.seekTo(0L)
                        player.play()
                    } else if (playerState.playing) {
                        player.pause()
                    } else {
                        player.play()
                    }
                }
                if (state.playback.next != null) {
                    Bar(Sym.skipNext.fill, tr("Next")) { state.playback.skipNext() }
                }
                // The mute button and slider only appear when the player exposes volume.
                if (player.hasVolume) {
                    Volume(state, playerState)
                }
                Spacer(Modifier.width(8.dp))
                // TimeText jumps to the end when the live pill is tapped away from the live edge.
                TimeText(state, playerState, position) { seekToEnd(player, playerState) }
                Spacer(Modifier.weight(1f))
                if (playerState.speed != 1f) {
                    // Speed badge, opens the settings menu
                    Text(
                        "${playerState.speed}x",
                        Modifier
                            .padding(end = 6.dp)
                            .clip(CircleShape)
                            .background(PILL)
                            .clickable { onSettingsMenuChange(true) }
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                CastButton(state, size = 26)
                CaptionsButton(state, playerState) {}
                Box {
                    // Toggles the dropdown: a click while it is open closes it.
                    Bar(Sym.settings.fill, tr("Settings")) { openSettingsMenu(onSettingsMenuChange, expanded) }
                    DropdownMenu(expanded, { onSettingsMenuChange(false) }) {
                        // The three-argument overload is called here, so the menu shows
                        // SettingsPages in a 260 dp column.
                        settingsMenuContent(state, onSettingsMenuChange, this)
                    }
                }
                FullscreenButton(state, fullscreen)
            }
        }
    }
}

private val Lavender: Color @Composable get() = MaterialTheme.colorScheme.primary

/**
 * Turns the fraction into milliseconds (0.25 of 200000 gives 50000), seeks, then calls
 * onCommitSeek so the draft is cleared after the seek is issued.
 */
private fun commitSeek(p: SwitchPlayer, playerState: PlayerState, onCommitSeek: () -> Unit, f: Float) {
    val d = playerState.durationMs
    p.seekTo((f * d).toLong())
    onCommitSeek()
}

private fun openSettingsMenu(onSettingsMenuChange: (Boolean) -> Unit, expanded: Boolean) = onSettingsMenuChange(!expanded)

@Composable
private fun settingsMenuContent(state: AppState, onSettingsMenuChange: (Boolean) -> Unit) {
    val p = state.player
    val playerState by p.state.collectAsState()
    SettingsRemaining(state, playerState,onSettingsMenuChange)
}

@Composable
private fun SettingsRemaining(state: AppState, playerState: PlayerState, onSettingsMenuChange: (Boolean)->Unit) {

    Text(tr("Time remaining in video"), style = "t1".style, color = "#E9E9E7".color)
    Text(
        tr("Right click video to disable in future."),
        style = "bd2".style,
        color = Color.White.copy(.42f)
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(state.showRemaining, { state.showTimeRemaining = it }, Modifier, enabled = true, colors = SwitchDefaults.colors())
        Text(
            if (state.showRemaining) tr("On") else tr("Off"),
            style = "t2".style,
            color = Color.White.copy(.7f)
        )
        Spacer(Modifier.weight(1f))
    }
    if (!state.next && state.settings.autoplay) {
        Spacer(Modifier.height(18.dp))
        Text(tr("Show countdown"), style = "t1".style, color = "#E9E9E7".color)
        Text(
            if (tr(
                    "Counts down at the bottom of the screen"
                ).length > 0
            ) tr("Counts down at the bottom of the screen") else "",
            style = "bd2".style,
            color = Color.White.copy(.42f)
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The up-next wait in seconds; only 0 means off.
            var show = state.settings.upNextSec != 0
            Switch(show, { show = it }, Modifier, enabled = true, colors = SwitchDefaults.colors())
            Spacer(Modifier.width(12.dp))
            Text(
                if (show) tr("On") else tr("Off"),
                style = "t2".style,
                color = Color.White.copy(.7f)
            )
            Spacer(Modifier.weight(1f))
        }
    }
}

// Text styles and colours of the mouse menu, by the names it uses: "t1" title, "t2" label,
// anything else body text; colours as "#RRGGBB".
private val String.style: TextStyle
    @Composable get() = when (this) {
        "t1" -> MaterialTheme.typography.titleSmall
        "t2" -> MaterialTheme.typography.labelLarge
        else -> MaterialTheme.typography.bodySmall
    }

/**
 * Drops an optional leading # and parses the rest as hex; OR-ing with 0xFF000000 sets full alpha.
 * A string that is not hex makes toLong throw NumberFormatException.
 */
private val String.color: Color get() = Color(0xFF000000 or removePrefix("#").toLong(16))

// Seeks to the given fraction of the total duration.
private fun seekFromOverlay(player: SwitchPlayer, playerState: PlayerState, onSeeked: () -> Unit, fraction: Float) {
    player.seekTo((fraction * playerState.durationMs).toLong())
    onSeeked()
}

/**
 * Seeks to the full duration; for a live stream that is the live edge.
 */
private fun seekToEnd(player: SwitchPlayer, playerState: PlayerState) {
    player.seekTo(playerState.durationMs)
}

private fun invokeNegated(onChange: (Boolean) -> Unit, value: Boolean) {
    onChange(!value)
}

/**
 * Passes no page holder, so SettingsPages keeps its own page, which starts at the root whenever
 * the menu content is composed anew. Any pick closes the menu.
 */
@Composable
private fun settingsMenuContent(
    appState: AppState,
    onExpandedChange: (Boolean) -> Unit,
    dropdownMenuScope: ColumnScope
) {
    Column(Modifier.width(260.dp)) {
        SettingsPages(appState, null) { onExpandedChange(false) }
    }
}

/**
 * Plain icon button used across the mouse bar; the label doubles as the content description.
 */
@Composable
private fun Bar(icon: ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(icon, label, Modifier.size(26.dp), tint = Color.White)
    }
}

@Composable
private fun Volume(appState: AppState, playerState: PlayerState) {
    val player = appState.player
    // Muted shows the slider at 0 while the stored level is kept for unmuting.
    val vol = if (playerState.muted) 0f else playerState.volume
    Bar(
        (if (playerState.muted || playerState.volume == 0f) Sym.volumeOff else Sym.volumeUp).fill,
        tr(if (playerState.muted) "Unmute" else "Mute"),
        onClick = { player.muted = !playerState.muted })
    Track(
        progress = vol,
        fillColor = Color.White,
        onDrag = { v -> player.muted = false; player.volume = v },
        // The volume is only saved to the settings while not casting.
        onDone = { v ->
            if (appState.casting.link == null) appState.store.settings.update { it.copy(volume = v) }
        },
        modifier = Modifier.width(88.dp).padding(end = 4.dp),
        contentDescription = tr("Volume"),
        stateDescription = "${((if (playerState.muted) 0f else playerState.volume) * 100).toInt()}%"
    )
}

@Composable
private fun TimeText(state: AppState, playerState: PlayerState, scrubFraction: Float?, onJumpToEnd: () -> Unit = {}) {
    // While scrubbing, the label and chapter follow the draft time instead of the player position.
    val shownMs = if (scrubFraction != null) (scrubFraction * playerState.durationMs).toLong() else playerState.positionMs
    var chaptersOpen by remember { mutableStateOf(false) }
    // The current chapter — the last whose start is at or before the shown time.
    val chapter = state.playback.chapters.lastOrNull { it.startMs <= shownMs }
    // Tapping the chapter title opens the chapters sheet.
    Row(verticalAlignment = Alignment.CenterVertically) {
    val isLive = state.playback.video?.live == true
    if (isLive) {
        // Live: a LIVE pill instead of the "position / duration" time; the dot is red at the live edge.
        // Tapping it jumps to the live edge.
        val atLiveEdge = playerState.durationMs - playerState.positionMs < 30_000L
        Row(
            modifier = Modifier.clip(CircleShape).clickable(enabled = !atLiveEdge, onClick = onJumpToEnd)
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("● ", color = if (atLiveEdge) Color(0xFFFF0033) else Color(0xFF9E9E9E), fontSize = 13.sp)
            Text(tr("LIVE"), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    } else {
    Text(
        "${durationMs(shownMs)} / ${durationMs(playerState.durationMs)}",
        color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium,
    )
    }
    // The chapter title follows the time, prefixed by a bullet and followed by a chevron, and is
    // cut to 220 dp; tapping it opens the chapters sheet.
    if (chapter != null && chapter.title.isNotEmpty()) {
        Text(
            " • ${chapter.title} ›",
            modifier = Modifier.widthIn(max = 220.dp).clip(RoundedCornerShape(4.dp)).clickable { chaptersOpen = true },
            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
    }
    // The sheet is composed only while the flag is set, and closing it clears the flag.
    if (chaptersOpen) ChaptersSheet(state, onClose = { chaptersOpen = false })
}

/**
 * Chapters ModalBottomSheet - list of the playback's chapters.
 * Highlights the active one. Tapping a row seeks there and closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChaptersSheet(app: AppState, onClose: () -> Unit) {
    val player = app.player
    val state by player.state.collectAsState()
    val pos = state.positionMs
    val chapters = app.playback.chapters
    // The current chapter is the last one whose start is at or before the playing position,
    // matching TimePills and TimeText.
    val current = chapters.lastOrNull { it.startMs <= pos }
    ModalBottomSheet(onDismissRequest = onClose) {
        Text(
            tr("Chapters"),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            items(chapters) { ch ->
                val isActive = ch == current
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { player.seekTo(ch.startMs); onClose() }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        durationMs(ch.startMs),
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.width(60.dp),
                        fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                    )
                    Text(
                        ch.title.ifEmpty { tr("(untitled chapter)") },
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.weight(1f).padding(start = 8.dp),
                    )
                    if (isActive) {
                        Icon(Sym.play.outline, contentDescription = tr("Current"),
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(16.dp))
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun FullscreenButton(s: AppState, fs: Boolean) {
    // Flips full from the fs flag passed in; remembered per state and flag.
    val toggle: () -> Unit = remember(s, fs) { { s.full = !fs } }
    IconButton(onClick = toggle) {
        Icon(
            (if (fs) Sym.fullscreenExit else Sym.fullscreen).fill,
            contentDescription = tr(if (fs) "Exit full screen" else "Full screen"),
            tint = Color.White,
        )
    }
}

@Composable
private fun CaptionsButton(s: AppState, state: PlayerState, onClick: () -> Unit) {
    val player = s.player
    val captions = s.playback.stream?.captions.orEmpty()
    // The button is not drawn when the stream has no caption tracks.
    if (captions.isEmpty()) return
    val toggle: () -> Unit = remember(state, onClick, player, s) {
        {
            onClick()
            // onClick runs first. Turning captions off stores captions = false. Turning them on
            // uses captionChoice and stores true only when a choice comes back; a null choice
            // changes nothing.
            if (state.captions != null) {
                player.setCaptions(null, null)
                s.store.settings.update { it.copy(captions = false) }
            } else {
                s.playback.captionChoice()?.let { (caption, lang) ->
                    player.setCaptions(caption, lang)
                    s.store.settings.update { it.copy(captions = true) }
                }
            }
        }
    }
    IconButton(onClick = toggle) {
        Icon(
            if (state.captions != null) Sym.closedCaption.fill else Sym.closedCaptionOff.outline,
            contentDescription = tr("Captions"),
            tint = Color.White,
        )
    }
}

@Composable
private fun SeekBar(
    state: AppState,
    playerState: PlayerState,
    overrideFraction: Float?,
    onSeek: (Float) -> Unit,
    onSeekFinished: (Float) -> Unit,
) {
    val durationMs = playerState.durationMs
    // With no known duration a 24 dp spacer stands in, the same height as Track, so the layout
    // does not jump when the duration arrives.
    if (durationMs <= 0L) {
        Spacer(Modifier.height(24.dp))
        return
    }
    val positionMs = playerState.positionMs
    val chapters = state.playback.chapters
    val storyboard = state.playback.storyboard
    val live = state.playback.video?.live == true
    val details = state.playback.details
    val settings = state.store.settings.value
    // Heat data is used only when the setting is on and the video is not live.
    val heat = details?.takeIf { settings.heatmap && !live }?.heat
    // The drag override wins. Otherwise a live stream within 30 s of the end shows as full (1f),
    // and anything else as position over duration; for example, 30000 of 120000 gives 0.25.
    val fraction = overrideFraction
        ?: if (live && durationMs - positionMs < 30_000L) 1f
        else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
    // Near the live edge the bar counts as fully buffered.
    val buffered = if (live && durationMs - positionMs < 30_000L) 1f
        else (playerState.bufferedMs.toFloat() / durationMs).coerceIn(0f, 1f)
    Track(
        progress = fraction,
        fillColor = Red,
        onDrag = onSeek,
        onDone = onSeekFinished,
        modifier = Modifier.fillMaxWidth(),
        buffered = buffered,
        chapterTicks = chapters.drop(1).map { it.startMs.toFloat() / durationMs },
        heatPoints = heat?.points ?: emptyList(),
        heatWidth = (heat?.spanMs ?: 0L).toFloat() / durationMs,
        adSegments = if (live || !settings.sponsor) emptyList()
            else state.playback.segments.map { s ->
                (s.startMs.toFloat() / durationMs)..(s.endMs.toFloat() / durationMs) to
                    Color(SponsorBlock.color(s.category))
            },
        contentDescription = tr("Seek bar"),
        stateDescription = tr("{a} of {b}").replace("{a}", app.daldeno.ui.durationMs(positionMs)).replace("{b}", app.daldeno.ui.durationMs(durationMs)),
        preview = if (live) null else { v ->
            val timeMs = (v * durationMs).toLong()
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (storyboard != null && !state.store.settings.value.hideThumbs) {
                    // The storyboard image is a grid of frames; it is drawn at cols by rows
                    // thumbnails in size and shifted so only the wanted cell shows through the
                    // clipped box. At 160 by 90 dp, column 2 and row 1 shift it by -320 and -90
                    // dp.
                    val frame = storyboard.frame(timeMs, durationMs)
                    val thumbWidth = 160.dp
                    // The thumbnail height follows the storyboard's aspect ratio; a width of 0 is
                    // treated as 1 so there is no division by zero.
                    val thumbHeight = thumbWidth * storyboard.height / storyboard.width.coerceAtLeast(1)
                    Box(
                        modifier = Modifier
                            .size(thumbWidth, thumbHeight)
                            .clip(RoundedCornerShape(6.dp))
                            .border(2.dp, Color.White, RoundedCornerShape(6.dp)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        AsyncImage(
                            model = frame.url,
                            contentDescription = null,
                            modifier = Modifier
                                .wrapContentSize(Alignment.TopStart, unbounded = true)
                                .requiredSize(thumbWidth * storyboard.cols, thumbHeight * storyboard.rows)
                                .offset(x = -thumbWidth * frame.col, y = -thumbHeight * frame.row),
                            contentScale = ContentScale.FillBounds,
                        )
                    }
                }
                val peakMs = heat?.peakMs
                // Near the most-replayed peak means within 1.2% of the duration, but never less
                // than 2 s: 600000 ms allows 7200 ms, while 100000 ms allows 2000.
                val near = peakMs != null && abs(timeMs - peakMs) <= maxOf(2_000L, durationMs * 12 / 1000)
                // The "Most replayed" label takes priority over the chapter title at that time.
                val label = if (near)
                    app.daldeno.ui.tr("Most replayed")
                else
                    chapters.lastOrNull { it.startMs <= timeMs }?.title
                if (!label.isNullOrEmpty()) Text(
                    label,
                    Modifier
                        .widthIn(max = 220.dp)
                        .padding(top = 4.dp)
                        .background(Color(0x99000000), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp),
                    color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    app.daldeno.ui.durationMs(timeMs),
                    Modifier
                        .padding(top = 2.dp)
                        .background(Color(0x99000000), RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp),
                    color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                )
            }
        },
    )
}

/**
 * Generic horizontal track used for seeking and volume. It takes progress from the caller but
 * draws the drag fraction while a finger or mouse is down. onDrag fires on every move and onDone
 * once with the final value. Hover, buffered fill, heat graph, segment bars, chapter ticks and the
 * preview bubble are drawn by TrackContent.
 */
@Composable
fun Track(
    progress: Float,
    fillColor: Color,
    onDrag: (Float) -> Unit,
    onDone: (Float) -> Unit,
    modifier: Modifier = Modifier,
    buffered: Float = 0f,
    chapterTicks: List<Float> = emptyList(),
    preview: (@Composable (Float) -> Unit)? = null,
    heatPoints: List<Float> = emptyList(),
    heatWidth: Float = 1f,
    adSegments: List<Pair<ClosedFloatingPointRange<Float>, Color>> = emptyList(),
    contentDescription: String = "",
    stateDescription: String = "",
    idleColor: Color = Color(0x44FFFFFF),
    rounded: Boolean = false
) {
    val hovered = remember { mutableStateOf(false) }
    val dragFrac = remember { mutableStateOf<Float?>(null) }
    val haptic = LocalHapticFeedback.current
    // The gesture below outlives recompositions, so it reads the latest callbacks through these.
    val onDragNow = rememberUpdatedState(onDrag)
    val onDoneNow = rememberUpdatedState(onDone)
    // Hover or an active drag enlarges the track and dot and shows the heat graph.
    val emphasized = hovered.value || dragFrac.value != null
    // During a drag the local fraction wins, so the thumb follows the pointer even before the
    // player reports the seek.
    val liveProgress = dragFrac.value ?: progress
    BoxWithConstraints(
        modifier = modifier
            .height(24.dp)
            .semantics {
                // Empty strings are skipped so no blank description is set.
                if (contentDescription.isNotEmpty()) this.contentDescription = contentDescription
                if (stateDescription.isNotEmpty()) this.stateDescription = stateDescription
                // Reports the committed progress, not the drag fraction, always on a 0..1 scale
                // regardless of heatWidth.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = progress.coerceIn(0f, 1f),
                    range = 0f..1f,
                    steps = 0
                )
                // Accessibility services set the scrub fraction directly.
                setProgress { to: Float ->
                    onDrag(to.coerceIn(0f, 1f)); onDone(to.coerceIn(0f, 1f)); true
                }
            }
            .pointerInput(Unit) {
                // Hover state is driven by enter/exit events only.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        when (event.type) {
                            // The hover loop never consumes, so the drag loop on the next modifier
                            // still sees the same events.
                            PointerEventType.Enter -> hovered.value = true
                            PointerEventType.Exit -> hovered.value = false
                            else -> { /* no-op: only Enter/Exit drive hover */ }
                        }
                    }
                }
            }
            .pointerInput(Unit) {
                // Pointer x as a fraction of the track width.
                fun at(x: Float) = (x / size.width).coerceIn(0f, 1f)
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Consuming the down keeps ancestor tap and drag handlers from also acting on
                    // it.
                    down.consume()
                    // Worked example: on a 400 px wide track a press at x = 100 gives 0.25, and a
                    // press left of the track clamps to 0.
                    var f = at(down.position.x)
                    dragFrac.value = f
                    onDragNow.value(f)
                    while (true) {
                        // The gesture ends when the first pointer is lifted or no longer appears
                        // in the events.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        change.consume()
                        f = at(change.position.x)
                        dragFrac.value = f
                        onDragNow.value(f)
                    }
                    // On release a haptic tick fires, onDone gets the last fraction and the draft
                    // is cleared so the track goes back to the caller's progress.
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onDoneNow.value(f)
                    dragFrac.value = null
                }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        TrackContent(emphasized, heatPoints, heatWidth, idleColor, preview, liveProgress, fillColor, rounded, buffered, adSegments, chapterTicks, dragFrac)
    }
}

// Track content: heat graph, buffered and played fill, segment bars, markers,
// the drag preview bubble and the thumb, laid out inside a BoxWithConstraints.
// Members used here but declared elsewhere:
//   private fun heatPath(pts: List<Float>, s: Size): Path
@Composable
private fun BoxWithConstraintsScope.TrackContent(
    emphasized: Boolean,
    heatSamples: List<Float>,
    heatWidthFraction: Float,
    trackInactive: Color,
    preview: (@Composable (Float) -> Unit)?,
    fraction: Float,
    fillColor: Color,
    rounded: Boolean,
    bufferedFraction: Float,
    segments: List<Pair<ClosedFloatingPointRange<Float>, Color>>,
    markerFractions: List<Number>,
    dragValue: MutableState<Float?>,
) {
    // The track grows from 3 to 5 dp while emphasized; the same animated height is used by the
    // fills, the bars and the heat offset.
    val trackHeight by animateDpAsState(
        targetValue = if (emphasized) 5.dp else 3.dp,
        animationSpec = spring(stiffness = 600f),
    )
    // Width in dp for offsets and in pixels for the preview bubble's placement.
    val trackWidth = maxWidth
    val trackWidthPx = constraints.maxWidth

    // Heat graph above the track; fades in and grows from the track line while emphasized.
    if (heatSamples.size >= 2) {
        val heatAlpha by animateFloatAsState(
            targetValue = if (emphasized) 1f else 0f,
            animationSpec = tween(180),
        )
        // The canvas leaves composition once the fade reaches 0.
        if (heatAlpha > 0f) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth(heatWidthFraction.coerceIn(0.05f, 1f))
                    .requiredHeight(HEAT_H)
                    // Bottom edge of the graph sits on the top edge of the track.
                    .offset(y = -(HEAT_H / 2 + trackHeight / 2))
                    .graphicsLayer {
                        alpha = heatAlpha
                        // Grows from 30% to full height with its origin at the bottom, so the
                        // curve rises out of the track.
                        scaleY = 0.3f + 0.7f * heatAlpha
                        transformOrigin = TransformOrigin(0.5f, 1f)
                    },
            ) {
                drawPath(
                    path = heatPath(heatSamples, size),
                    color = Color(0x47FFFFFF),
                )
            }
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(trackHeight)
            .let { if (rounded) it.clip(RoundedCornerShape(50)) else it }
            .background(trackInactive),
    ) {
        // Buffered fill is drawn first and the played fill over it, so only the buffered part past
        // the played point shows.
        if (bufferedFraction > 0f) {
            Box(
                Modifier
                    .fillMaxWidth(bufferedFraction)
                    .height(trackHeight)
                    .background(Color(0x77FFFFFF)),
            )
        }
        Box(
            Modifier
                .fillMaxWidth(fraction)
                .height(trackHeight)
                .background(fillColor),
        )

        // Coloured segment bars, at least 3.dp wide.
        segments.forEach { (range, color) ->
            val start = range.start.coerceIn(0f, 1f)
            // The end is clamped to at least the start, so a reversed range has zero width and
            // then falls back to the 3 dp floor. For example, on a 300 dp track a segment from 0.1
            // to 0.105 is 1.5 dp and is drawn 3 dp wide.
            val end = range.endInclusive.coerceIn(start, 1f)
            Box(
                Modifier
                    .offset(x = trackWidth * start)
                    .width(maxOf(3.dp, trackWidth * (end - start)))
                    .height(trackHeight)
                    .background(color),
            )
        }

        markerFractions.forEach { raw ->
            val m = raw.toFloat()
            // Markers within 1% of either end are skipped; each is 2 dp wide and centred by
            // shifting left 1 dp.
            if (m in 0.01f..0.99f) {
                Box(
                    Modifier
                        .offset(x = trackWidth * m - 1.dp)
                        .width(2.dp)
                        .height(trackHeight)
                        .background(Color(0xCC000000)),
                )
            }
        }
    }

    val pending = dragValue.value
    // The bubble appears only while dragging and only when a preview composable was given.
    if (preview != null && pending != null) {
        // Preview bubble centred over the drag position, kept inside the track width.
        Box(
            modifier = Modifier.layout { measurable, constraints ->
                val placeable = measurable.measure(Constraints())
                val gapPx = 16.dp.roundToPx()
                // Worked example: a 1000 px track and a 160 px bubble at 0.02 gives -60, which
                // clamps to 0; at 0.95 it gives 870, which clamps to 840, the last x that keeps
                // the bubble inside.
                val unclampedX = trackWidthPx * pending - placeable.width / 2f
                val x = unclampedX
                    .toInt()
                    .coerceIn(0, max(0, trackWidthPx - placeable.width))
                // Lays out at size 0 so the bubble takes no space, and places it above the track
                // by its own height plus a 16 dp gap.
                layout(0, 0) { placeable.place(x, -placeable.height - gapPx) }
            },
        ) {
            preview(pending)
        }
    }

    // The dot is 12 dp idle, 14 dp when hovered and 20 dp while dragging, animated with a bouncy
    // spring.
    val dotSize by animateDpAsState(
        targetValue = when {
            dragValue.value != null -> 20.dp
            emphasized -> 14.dp
            else -> 12.dp
        },
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 700f),
    )
    Box(
        modifier = Modifier
            .offset(x = trackWidth * fraction - dotSize / 2)
            .size(dotSize)
            .background(fillColor, CircleShape),
    )
}

/** Pill in the bottom-end corner: offers to skip the current segment, or to undo a skip that just happened. */
@Composable
fun BoxScope.SponsorPill(app: AppState, paused: Boolean) {
    val playback = app.playback
    val justSkipped = playback.justSkipped
    // An undo offer for a skip that just happened takes priority over offering a skip; with
    // neither, nothing is drawn.
    val seg = justSkipped ?: playback.skippable ?: return
    // The category label falls back to "Sponsor" when the category is not known.
    val label = (SponsorBlock.cat(seg.category)?.label ?: "Sponsor").tr()
    Row(Modifier.align(Alignment.BottomEnd)
            .padding(end = 12.dp, bottom = if (paused) 76.dp else 16.dp)
            .clip(RoundedCornerShape(18.dp)).background(Color(0xD91F1F1F))
            .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(18.dp))
            .clickable(onClick = { if (justSkipped != null) playback.undoSkip() else playback.skipSegment() })
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(Color(SponsorBlock.color(seg.category)), CircleShape))
        Spacer(Modifier.width(8.dp))
        // Highlight segments get their own jump wording; other categories put the label into the
        // skip or skipped text.
        val txt = if (justSkipped != null) "{n} skipped".tr().replace("{n}", label)
                  else if (seg.category == "poi_highlight") "Jump to the highlight".tr()
                  else "Skip {n}".tr().replace("{n}", label)
        Text(txt, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        if (justSkipped != null) Text("   " + "Undo".tr(), color = Color(0xFF3EA6FF), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        else Icon(Sym.skipNext.fill, null, Modifier.padding(start = 4.dp).size(18.dp), tint = Color.White)
    }
}

/** Smooth heat curve spread across [s], closed down to the bottom edge so it can be filled.
 *  Each segment is a cubic whose control points sit at the horizontal midpoint. */
private fun heatPath(pts: List<Float>, s: Size): Path {
    val n = pts.size
    // Samples are spread evenly: five samples on a width of 400 sit at x 0, 100, 200, 300 and 400.
    // With one sample the divisor is raised to 1, so it sits at x 0.
    fun x(i: Int): Float = s.width * i / (n - 1).coerceAtLeast(1)
    // Values are floored at 0.04 and scaled to 92% of the height, so the curve never touches either edge.
    fun y(i: Int): Float = s.height * (1f - maxOf(0.04f, pts[i]) * 0.92f)
    val p = Path()
    // The path starts at the bottom-left corner, rises to the first sample and ends down at the
    // bottom-right corner, so close() seals a fillable shape.
    p.moveTo(0f, s.height)
    p.lineTo(0f, y(0)); p.lineTo(x(0), y(0))
    // Both control points share the midpoint x, one at each end's height, so every joint is flat
    // and the curve has no sharp corners. For example, a height of 36 and a sample of 0.5 give y =
    // 36 * (1 - 0.46) = 19.44.
    for (i in 1 until n) { val mx = (x(i - 1) + x(i)) / 2
        p.cubicTo(mx, y(i - 1), mx, y(i), x(i), y(i)) }
    p.lineTo(s.width, y(n - 1)); p.lineTo(s.width, s.height)
    p.close()
    return p
}

// Pages of the control sheet: "" root · "q" quality · "s" speed · "t" timer · "c" subtitles ·
// "m" play method · "l" caption languages · "k" codec · "a" audio track · "n" stats.

@Composable
internal fun ColumnScope.SettingsPages(app: AppState, page: MutableState<String>? = null, dismiss: () -> Unit) {
    val player = app.player
    val playerState = player.state.collectAsState()
    val ps by playerState
    val internalPageState = remember { mutableStateOf("") }
    // A caller-supplied holder lets the caller observe or reset the page; otherwise a page local
    // to this composition is used.
    val pageState = page ?: internalPageState
    var currentPage by pageState

    when (currentPage) {
        // Caption languages, opened from the "Translate to" row.
        "l" -> {
            val settings = app.store.settings.value
            // The caption language falls back to the app language, and then to "en", when unset.
            val anyLang = settings.lang.ifEmpty { "en" }
            val subsLang = settings.captionLang.ifEmpty { anyLang }

            CAPTION_LANGS.forEach { (code, name) ->
                val selected = code == subsLang
                Pick(name, selected) {
                    app.store.settings.update { it.copy(captionLang = code) }
                    // If captions are on, the current track is applied again with the new
                    // translation target; if they are off, only the stored preference changes.
                    player.state.value.captions?.let { player.setCaptions(it, code) }
                    dismiss()
                }
            }
        }

        "k" -> {
            val s = app.store.settings.value
            val chosen = s.codec
            // Only codec families the current stream offers are listed, in a fixed order of h264,
            // vp9 and av1.
            val available = app.playback.stream?.video?.map { it.codecFamily }?.distinct() ?: listOf()
            // Picking Auto stores an empty codec, which setCodec treats like any other change.
            Pick(tr("Auto"), chosen.isEmpty()) { setCodec(app, ""); dismiss() }
            listOf("h264", "vp9", "av1").forEach { c ->
                if (c in available) Pick(codecName(c), chosen == c) { setCodec(app, c); dismiss() }
            }
        }

        "m" -> {
            val current = app.store.settings.value.playMethod
            // An empty method means automatic selection.
            Pick(tr("Auto"), current.isEmpty()) { app.playback.playWith(""); dismiss() }
            YouTube.methods.forEach { m ->
                Pick(methodName(m), current == m) { app.playback.playWith(m); dismiss() }
            }
        }

        // Stats for nerds.
        "n" -> {
            val st = app.playback.stream
            // Keeps formats at the rendered height, or all of them on Auto, and picks the highest
            // by height * 1000 + kbps. For example, 1080p at 2500000 bps scores 1082500.
            val v = st?.video?.filter { ps.height == 0 || it.height == ps.height }?.maxByOrNull { it.height * 1000 + it.bitrate / 1000 }
            // Matches the audio format whose track name starts with the selected track; with
            // either side null the first format is taken.
            val a = st?.audio?.firstOrNull { f ->
                val want = ps.audioTrack
                want == null || f.audioTrack == null || f.audioTrack.startsWith(want)
            }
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
            // The player's own highest height; rows above it are offered by switching codec, not
            // by setting player.height.
            val deep = ps.heights.maxOrNull() ?: 0
            val codecsFor: Map<Int, String> = if (app.platform.name == "ios") {
                emptyMap()
            } else {
                val v = playback.stream?.video ?: emptyList()
                // Above that height only formats with an index range count; per height the first
                // of vp9, av1 and h264 found is used, else the first family present.
                v.filter { it.height > deep && it.indexRange != null }
                    .groupBy { it.height }
                    .mapValues { (_, fs) ->
                        listOf("vp9", "av1", "h264").firstOrNull { codec -> fs.any { it.codecFamily == codec } }
                            ?: fs.first().codecFamily
                    }
            }
            // Auto is checked when no height is pinned and shows the rendered height, such as
            // 720p, as a hint.
            Pick(tr("Auto"), pinned == 0, ps.renderedHeight.takeIf { pinned == 0 && it > 0 }?.let { "${it}p" } ?: "") { player.height = 0; dismiss() }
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
            // sleepAt 0 is off and -1 is end of video; the minute rows are never shown as checked.
            Pick(tr("Off"), pb.sleepAt == 0L) { pb.sleep(0); dismiss() }
            listOf(10, 15, 20, 30, 45, 60, 90).forEach { m ->
                Pick(tr("{n} minutes").replace("{n}", "$m"), false) { pb.sleep(m); dismiss() }
            }
            Pick(tr("End of video"), pb.sleepAt == -1L) { pb.sleep(-1); dismiss() }
        }

        "c" -> {
            val caps = app.playback.stream?.captions ?: emptyList()
            val s = app.store.settings.value
            // Same fallback chain as the language page: caption language, then app language, then
            // "en".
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
            // Compares base codes only, so a track in "en-US" matches a target of "en".
            val sameLang = caps.any { it.lang.substringBefore('-') == subsLang }
            // Auto-translate is offered only when no track is already in the target language, and
            // it uses the first track as the source.
            if (!sameLang) caps.firstOrNull()?.let { auto ->
                val selected = ps.captions != null && ps.captionsTranslated == subsLang
                Pick(tr("Auto-translate") + " (" + langName(subsLang) + ")", selected) {
                    player.setCaptions(auto, subsLang)
                    app.store.settings.update { it.copy(captions = true) }
                    dismiss()
                }
            }
            // No translate row for offline streams.
            if (caps.isNotEmpty() && app.playback.stream?.client != "offline") {
                // Opens the language list within the same page holder rather than a new sheet.
                SheetRow(Sym.language.outline, tr("Translate to"), langName(subsLang)) { currentPage = "l" }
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
            val s = app.store.settings.state.collectAsState().value
            val chosen = s.codec
            val available = playback.stream?.video?.map { it.codecFamily }?.distinct() ?: listOf()
            SheetHeader(tr("Video"))
            // Groups 1 and 2 render the stream rows and the playback rows through the private
            // overload, which shares pageState, so its rows switch this function's page.
            SheetGroup(app) { SettingsPages(app, playback, chosen, available, dismiss, pageState, 1) }
            SheetHeader(tr("Playback"))
            SheetGroup(app) { SettingsPages(app, playback, chosen, available, dismiss, pageState, 2) }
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

@Composable
private fun SettingsPages(
    state: AppState,
    playback: Playback,
    codec: String,
    codecs: List<String>,
    dismiss: () -> Unit,
    pageState: MutableState<String> = remember { mutableStateOf("") },
    group: Int = 0,
) {
    // Collected separately so these rows update on their own as the player changes.
    val playerState by state.player.state.collectAsState()
    // An empty page means the top-level list; any other key opens a sub-page, and only the
    // top-level list renders rows here. Group 1 is the stream rows only, 2 the playback rows only.
    var page by pageState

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
                if (state.store.settings.value.playMethod.isEmpty() && it.isNotEmpty()) " \u00b7 ${methodName(it)}" else ""
            } ?: ""
            SheetRow(
                Sym.tune.outline, tr("Playback method"),
                methodName(state.store.settings.state.collectAsState().value.playMethod) + clientSuffix,
            ) { page = "m" }
        }
        if (playerState.audioTracks.size > 1) {
            val label = playerState.audioTracks
                .find { it.first == playerState.audioTrack }?.second ?: ""
            SheetRow(Sym.volumeUp.outline, tr("Audio track"), label) { page = "a" }
        }
        // Ambient mode is only offered on Android; a plain on/off toggle.
        if (state.platform.name == "android") {
            val ambient = state.store.settings.state.collectAsState().value.ambient
            SheetRow(Sym.brightnessMedium.outline, tr("Ambient mode"), tr(if (ambient) "On" else "Off")) {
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
            if (!playback.music && !state.platform.tv) {
                SheetRow(Sym.transcript.outline, tr("Transcript"), "") {
                    playback.transcriptAsked = true
                    dismiss()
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
            // Loop and A-B rows act immediately and close the sheet instead of opening a page.
            playback.loopVideo(!playback.loop)
            dismiss()
        }
        SheetRow(
            Sym.swapVert.outline, tr("A-B repeat"),
            if (playback.abB > 0L) durationMs(playback.abA) + "\u2013" + durationMs(playback.abB)
            else if (playback.abA >= 0L) "A " + durationMs(playback.abA)
            else tr("Off"),
        ) {
            playback.abStep()
            dismiss()
        }
        // sleepAt is -1 for "end of video", a wall-clock time in ms when set, otherwise off.
        SheetRow(
            Sym.watchLater.outline, tr("Sleep timer"),
            if (playback.sleepAt == -1L) tr("End of video")
            else if (playback.sleepAt > 0L) tr("{n} min left").replace("{n}", ((playback.sleepAt - Sys.nowMs()) / 60000 + 1L).toString())
            else tr("Off"),
        ) { page = "t" }
    }

    // Sub-pages are drawn by the public overload, so these rows appear only on the root page.
    if (page.isEmpty()) {
        if (group != 2) streamRows()
        if (group != 1) playbackRows()
    }
}

/** Turns captions on with the given translation language and applies the resulting choice to the player. */
private fun selectCaption(state: AppState, onDone: () -> Unit, lang: String, player: SwitchPlayer) {
    state.store.settings.update { it.copy(captions = true, captionLang = lang) }
    state.playback.captionChoice()?.let { (caption, translated) ->
        player.setCaptions(caption, translated)
    }
    onDone()
}

/** Display name of a caption language code, or the code itself if it isn't listed. */
private fun langName(code: String): String =
    CAPTION_LANGS.firstOrNull { it.first == code }?.second ?: code

/**
 * Unknown families map to an empty string, which callers read as "no suffix" or Auto.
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
    // Picking the codec already stored does nothing, so the stream is not reloaded.
    if (state.store.settings.value.codec == c) return
    state.store.settings.update { it.copy(codec = c) }
    state.playback.setCodecFor(null)
    // Reloads at the current position so changing codec does not restart the video.
    state.playback.replay(state.player.state.value.positionMs)
}

// A small label that introduces a group of rows inside sheet content.
// Segmented or compact layouts use SectionLabel; otherwise a muted
// labelMedium text is shown.
@Composable
private fun SheetHeader(text: String) {
    // Segmented groups and compact layouts use the accented label; any other layout uses the muted
    // label.
    if (LocalSegmented.current || LocalCompact.current) {
        SectionLabel(text, Modifier.padding(start = 0.dp))
    } else {
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(start = 20.dp, top = 10.dp, bottom = 2.dp),
        )
    }
}

// Accent-coloured group label of segmented and compact sheets.
@Composable
private fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text, modifier.padding(start = 20.dp, top = 14.dp, bottom = 6.dp),
        color = accent, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold,
    )
}

// Non-touch or TV platforms compose the lines as they are; touch devices
// get one rounded, full-width column whose lines are marked as segmented.
@Composable
private fun SheetGroup(state: AppState, content: @Composable () -> Unit) {
    if (!state.platform.touch || state.platform.tv) {
        content()
        return
    }
    Column(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp)),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Only this branch marks its rows as segmented, so TV and non-touch rows keep the outlined
        // focus style.
        CompositionLocalProvider(LocalSegmented provides true) { content() }
    }
}

// One focusable line: while focused its content color switches to the
// surface color; inside segmented blocks the focused line is a solid
// primary panel, elsewhere it gets an outline.
@Composable
private fun SheetLine(
    onClick: () -> Unit,
    content: @Composable RowScope.(Boolean) -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val scheme = MaterialTheme.colorScheme
    val seg = LocalSegmented.current
    // A focused line switches its content colour to the surface colour, which contrasts with the
    // primary panel or outline that marks focus.
    val contentColor = when {
        focused -> scheme.surface
        else -> LocalContentColor.current
    }
    CompositionLocalProvider(LocalContentColor provides contentColor) {
        Row(
            modifier = when {
                seg && focused -> Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(scheme.primary)
                seg -> Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                else -> Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .border(2.dp, if (focused) scheme.primary else Color.Transparent, RoundedCornerShape(10.dp))
            }.clickable(interactionSource = interaction, indication = null, onClick = onClick),
            content = { content(focused) },
        )
    }
}

@Composable
private fun SheetRow(icon: ImageVector, label: String, value: String, onClick: () -> Unit) {
    SheetLine(onClick) { active ->
        Icon(icon, null, tint = if (LocalSegmented.current && !active) accent else LocalContentColor.current)
        Text(
            label, Modifier.weight(1f).padding(start = 20.dp),
            softWrap = false, maxLines = 1,
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            value,
            Modifier.padding(start = 12.dp).widthIn(max = 170.dp),
            color = if (active) MaterialTheme.colorScheme.surface
            else MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * A picker row. `trailing` is an optional secondary label rendered after the
 * title in the onSurfaceVariant tone. Empty by default, in which case it is
 * not shown.
 */
@Composable
private fun Pick(label: String, checked: Boolean, trailing: String = "", onClick: () -> Unit) {
    SheetLine(onClick) {
        // A fixed 40 dp slot keeps labels aligned whether or not the check mark is drawn.
        Box(Modifier.width(40.dp)) { if (checked) Icon(Sym.check.fill, null) }
        Text(label, style = MaterialTheme.typography.bodyLarge)
        if (trailing.isNotEmpty()) {
            Text(
                trailing, Modifier.padding(start = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

// Ripple shown on one side after a double-tap seek, with arrows and the number of seconds jumped.
// The grow animation restarts whenever trigger changes.
@Composable
private fun BoxScope.JumpRipple(direction: Int, seconds: Int, tap: Offset, trigger: Int, spread: Float) {
    // The grow value restarts from 0 on each trigger change, while the shade fades in only once
    // per appearance of the ripple.
    val grow = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        grow.snapTo(0f)
        grow.animateTo(1f, tween(500, easing = Motion.out))
    }
    val shade = remember { Animatable(0f) }
    LaunchedEffect(Unit) { shade.animateTo(1f, tween(Motion.SHORT)) }
    Box(
        Modifier
            .fillMaxHeight()
            .fillMaxWidth(0.42f)
            .align(if (direction < 0) Alignment.CenterStart else Alignment.CenterEnd)
            .clipToBounds()
            .drawBehind {
                val t = grow.value
                // The radius goes from 0 to the full spread (the view's width in pixels); the
                // outer ring's alpha drops from 0.45 to 0.45 * 0.45 = 0.2025 as it grows.
                val r = t * spread
                drawCircle(Color.White.copy(alpha = 0.45f * (1f - t * 0.55f)), r, tap)
                drawCircle(Color.White.copy(alpha = 0.3f * (1f - t * 0.6f)), r * 0.7f, tap)
                drawCircle(Color.White.copy(alpha = 0.18f * (1f - t * 0.7f)), r * 0.45f, tap)
                // The side gradient is brightest at the outer edge and fades toward the middle,
                // scaled by shade.
                drawRect(
                    if (direction < 0) {
                        Brush.horizontalGradient(0f to Color.White.copy(alpha = 0.35f * shade.value), 0.45f to Color.White.copy(alpha = 0.12f * shade.value), 1f to Color.Transparent, startX = 0f, endX = size.width)
                    } else {
                        Brush.horizontalGradient(0.6f to Color.Transparent, 0.8f to Color.White.copy(alpha = 0.12f * shade.value), 1f to Color.White.copy(alpha = 0.35f * shade.value), endX = size.width)
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier, Arrangement.Top, Alignment.CenterHorizontally) {
            Arrows(direction, Modifier.size(36.dp, 16.dp), true)
            Text(tr("{n} seconds").replace("{n}", seconds.toString()), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

// Draws the oval sector of the jump gesture and the ripple circle clipped to it.
private fun DrawScope.drawJumpRipple(
    sectorAlpha: Animatable<Float, AnimationVector1D>,
    direction: Int,
    touchOffset: Offset,
    startWidth: Float,
    rippleProgress: Animatable<Float, AnimationVector1D>,
) {
    val sector = Path()
    // The oval reaches past the box on the far side and above and below it, so only a curved slice
    // falls inside.
    val left = if (direction < 0) -size.width else 0f
    val right = if (direction < 0) size.width else size.width * 2f
    sector.addOval(Rect(left, -size.height * 0.35f, right, size.height * 1.35f))
    drawPath(sector, Color.White.copy(alpha = 0.16f * sectorAlpha.value))
    // For the right side the tap is moved into box-local x: with a start width of 1000, a box
    // width of 420 and a tap at x 900, the origin is x 320.
    val touchOrigin = if (direction < 0) touchOffset
        else Offset(touchOffset.x - (startWidth - size.width), touchOffset.y)
    clipPath(sector) {
        drawCircle(
            Color.White.copy(alpha = (1f - rippleProgress.value) * 0.22f),
            radius = size.maxDimension * (rippleProgress.value + 0.15f),
            center = touchOrigin,
        )
    }
}

/**
 * Wraps the aliased foundation clipToBounds so this file can use the plain name for it.
 */
private fun Modifier.clipToBounds() = this.then(Modifier.clipContentToBounds())

@Composable
internal fun Arrows(
    direction: Int,
    modifier: Modifier,
    animate: Boolean = false,
) {
    // -1 marks the static case, in which every arrow is drawn fully opaque.
    val phase = if (!animate) -1f else {
        rememberInfiniteTransition().animateFloat(
            initialValue = 0f,
            targetValue = 3f,
            animationSpec = infiniteRepeatable(tween(750, easing = LinearEasing)),
        ).value
    }
    Canvas(modifier) {
        val arrowWidth = size.width / 3f
        repeat(3) { index ->
            val arrowIndex = if (direction > 0) index else 2 - index
            // Brightness falls off behind the moving phase: at phase 1.5, arrow 1 gets 0.5 and
            // arrow 0 gets 0, which is clamped up to 0.3.
            val active = if (phase < 0f) 1f else {
                (1f - (((phase - arrowIndex) % 3f + 3f) % 3f).coerceAtMost(1f))
                    .coerceIn(0.3f, 1f)
            }
            val left = index * arrowWidth
            val arrow = Path()
            if (direction > 0) {
                // Each arrow is a chevron inside a third of the width, pointing right or left with
                // the direction.
                arrow.moveTo(left + arrowWidth * 0.15f, 0f)
                arrow.lineTo(left + arrowWidth * 0.95f, size.height / 2f)
                arrow.lineTo(left + arrowWidth * 0.15f, size.height)
            } else {
                arrow.moveTo(left + arrowWidth * 0.85f, 0f)
                arrow.lineTo(left + arrowWidth * 0.05f, size.height / 2f)
                arrow.lineTo(left + arrowWidth * 0.85f, size.height)
            }
            arrow.close()
            drawPath(arrow, Color.White.copy(alpha = active))
        }
    }
}

/**
 * Length of the up-next countdown in milliseconds; both the ring animation and the seconds label
 * use it.
 */
private const val UP_NEXT_COUNTDOWN_MS = 5_000

/** Up-next overlay: countdown ring over the thumbnail, title / author, and cancel / play buttons. */
@Composable
private fun UpNextCard(state: AppState, video: Video, large: Boolean) {
    // Countdown progress from 0 to 1; restarts per video via the keyed remember and effect.
    val ring = remember(video.id) { Animatable(0f) }
    LaunchedEffect(video.id) {
        ring.animateTo(1f, tween(durationMillis = UP_NEXT_COUNTDOWN_MS, easing = LinearEasing))
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xB3000000)).pointerInput(Unit) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).widthIn(max = 460.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Countdown label — "Up next · 5" ticking down alongside the ring.
            val remaining = ceil(
                (1f - ring.value) * UP_NEXT_COUNTDOWN_MS / 1000f,
            ).toInt().coerceAtLeast(0)
            Text(tr("Up next") + " · " + remaining, color = Color(0xCCFFFFFF), style = MaterialTheme.typography.labelLarge)

            Spacer(Modifier.height(10.dp))

            // Thumbnail with the sweeping countdown ring drawn around its border,
            // beside the title / author.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .width(if (large) 168.dp else 112.dp)
                        .aspectRatio(16f / 9f),
                ) {
                    Thumb(video, state, Modifier.fillMaxSize(), 10)
                    Canvas(Modifier.fillMaxSize()) {
                        val corner = 10.dp.toPx()
                        val outline = Path().apply {
                            addRoundRect(RoundRect(0f, 0f, size.width, size.height, CornerRadius(corner)))
                        }
                        val measure = PathMeasure().apply { setPath(outline, false) }
                        val arc = Path()
                        // Draws the part of the rounded outline proportional to the progress: at
                        // 0.25 a quarter of the perimeter from the path's start point.
                        measure.getSegment(0f, measure.length * ring.value, arc, true)
                        drawPath(arc, Red, style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round))
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f, fill = false), horizontalAlignment = Alignment.Start) {
                    Text(
                        video.title,
                        color = Color.White,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    if (video.author.isNotEmpty()) {
                        Text(
                            video.author,
                            color = Color(0xB3FFFFFF),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = { state.playback.cancelUpNext() },
                    border = BorderStroke(1.dp, Color(0x66FFFFFF)),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(tr("Don't start"), style = MaterialTheme.typography.labelMedium)
                        Text(tr("video"), style = MaterialTheme.typography.labelMedium)
                    }
                }
                Button(
                    onClick = { state.playback.playUpNext() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(tr("Play now"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                        Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(20.dp))
                    }
                }
            }
        }
    }
}

// Maps a playback method name to the label shown in the controls.
fun methodName(m: String) = when (m) {
    "" -> tr("Auto")
    "ANDROID_VR" -> "Android VR"
    "VISIONOS" -> "visionOS"
    "TVHTML5", "TV" -> "TV"
    "ANDROID_KIDS", "KIDS" -> "YouTube Kids"
    "WEB_SABR", "SABR" -> "SABR (web)"
    else -> m
}
