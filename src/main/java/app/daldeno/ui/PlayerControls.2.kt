package app.daldeno.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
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

/**
 * Player overlay: auto-hiding controls, TV focus handling and, on touch devices,
 * the settings sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Controls(state: AppState, inFullscreen: Boolean, locked: Boolean) {
    val touch = state.platform.touch
    val player = state.player
    val psState = player.state.collectAsState()
    val ps by psState
    // Kept as state objects rather than values so controlsContent can read and write the same
    // state.
    val shownState = remember { mutableStateOf(true) }
    var shown by shownState
    val pokesState = remember { mutableIntStateOf(0) }
    var pokes by pokesState
    val draggingState = remember { mutableStateOf<Float?>(null) }
    val dragging by draggingState
    val jumpState = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var jump by jumpState
    val tapAt = remember { mutableStateOf(Offset.Zero) }
    val jumpKeyState = remember { mutableIntStateOf(0) }
    val jumpKey by jumpKeyState
    val seekPreview = remember { mutableStateOf<Long?>(null) }
    val settingsOpenState = remember { mutableStateOf(false) }
    var settingsOpen by settingsOpenState
    val swipeValue = remember { mutableStateOf<Float?>(null) }
    val swipeKey = remember { mutableIntStateOf(0) }
    val swipeVertical = remember { mutableStateOf(false) }
    val hint = remember { mutableStateOf<String?>(null) }

    // focus code is TV-only
    val tv = state.platform.tv
    val videoFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    val toBarState = remember { mutableStateOf(false) }
    var toBar by toBarState
    val tvInBarState = remember { mutableStateOf(false) }
    var tvInBar by tvInBarState
    var tvSwallowUp by remember { mutableStateOf(false) }
    val playingState = rememberUpdatedState(ps.playing)
    val haptic = LocalHapticFeedback.current
    val settingsKey = rememberUpdatedState(settingsOpen)

    // auto-hide the controls while playing, unless dragging or in the settings
    LaunchedEffect(shown, pokes, ps.playing, dragging, settingsOpen) {
        if (shown && ps.playing && dragging == null && !settingsOpen) {
            delay(if (touch) 3000 else 2500); shown = false
        }
    }
    // Each jumpKey change restarts the 800 ms wait, so the jump marker clears 800 ms after the
    // last jump.
    LaunchedEffect(jumpKey) {
        if (jump != null) {
            delay(800); jump = null
        }
    }
    if (tv) {
        // requestFocus throws if the requester is not attached to a node yet, so failures are
        // ignored.
        LaunchedEffect(Unit) { videoFocus.runCatching { requestFocus() } }
        // every controls-hide leaves the bar and returns focus to the video
        LaunchedEffect(shown) { if (!shown) { tvInBar = false; videoFocus.runCatching { requestFocus() } } }
        // retry for ~600ms until the play button takes focus; stop once focus is in the bar
        LaunchedEffect(toBar, shown) {
            if (toBar && shown) {
                // 10 tries of 60 ms each, about 600 ms in total.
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
    // Without touch, double-tap seek is always on whatever the setting says.
    val doubleTapSeek = !touch || prefs.doubleTapSeek
    val swipeGestures = prefs.swipeGestures
    BoxWithConstraints(
        Modifier.fillMaxSize().let {
            // The blank pointer applies only while playing with the controls hidden.
            if (blankPointer != null && !shown && ps.playing) it.pointerHoverIcon(blankPointer) else it
        }
            .let {
                if (tv) it.onPreviewKeyEvent { event ->
                    if (settingsOpen) return@onPreviewKeyEvent false
                    when (event.type) {
                        KeyEventType.KeyDown -> {
                            pokes++
                            if (!shown && ps.playing) {
                                // the first key only reveals the controls
                                shown = true
                                tvSwallowUp = true
                                true
                            } else false
                        }
                        // Swallows the KeyUp that pairs with a swallowed KeyDown, so nothing below
                        // sees a release without its press.
                        KeyEventType.KeyUp -> if (tvSwallowUp) {
                            tvSwallowUp = false
                            true
                        } else false
                        else -> false
                    }
                } else it
            }
            .pointerInput(touch) {
                awaitPointerEventScope {
                    while (true) {
                        // Initial pass sees each pointer event before the controls underneath, and
                        // nothing here consumes it, so children still receive it.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // This loop is keyed only on touch and never restarts, so it reads
                        // settings and playing through rememberUpdatedState holders to see current
                        // values.
                        if (settingsKey.value) continue
                        // any pointer activity restarts the auto-hide timer
                        pokes++
                        when (event.type) {
                            // Hover reveals the controls only without touch; on touch a move alone
                            // does not.
                            PointerEventType.Move -> if (!touch) shown = true
                            // A press reveals the controls only while paused.
                            PointerEventType.Press -> if (!playingState.value) shown = true
                        }
                    }
                }
            }
    ) {
        controlsContent(
            inFullscreen, player, touch, state, haptic, doubleTapSeek, playingState, psState, locked,
            swipeGestures, tv, videoFocus, jumpState, jumpKeyState, toBarState, shownState, pokesState,
            swipeValue, swipeVertical, swipeKey, tapAt, seekPreview, hint, playFocus, draggingState,
            settingsOpenState, tvInBarState
        )
    }
    if (touch && settingsOpen) {
        ModalBottomSheet(onDismissRequest = { settingsOpen = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
                settingsSheetContent(state, settingsOpenState)
            }
    }
}
