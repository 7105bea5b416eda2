package app.daldeno.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.daldeno.engine.Video
import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * Stacks the player's gesture handlers and its overlays in one box. Each pointerInput restarts its
 * gesture block whenever one of its keys changes, so the handlers always see current values.
 */
@Composable
private fun ControlsBox(
    isFullscreen: Boolean,
    player: SwitchPlayer,
    controlsVisible: Boolean,
    appState: AppState,
    feedback: HapticFeedback,
    isDragging: Boolean,
    dragState: State<Float?>,
    playerState: State<PlayerState>,
    seekEnabled: Boolean,
    dragEnabled: Boolean,
    focusEnabled: Boolean,
    focusRequester: FocusRequester,
    sizeState: MutableState<Pair<Int, Int>?>,
    rippleRadiusState: MutableIntState,
    keyState: MutableState<Any?>,
    endedState: MutableState<Boolean>,
    seekStepState: MutableIntState,
    seekSource: MutableState<Pair<Long, Long>?>,
    pausedState: MutableState<Boolean>,
    tapCountState: MutableIntState,
    rippleOriginState: MutableState<Any?>,
    sponsorState: MutableState<Any?>,
    volumeOverlayState: MutableState<Pair<String, Float>?>,
    overlayFocusRequester: FocusRequester,
    overlayState: MutableState<Any?>,
    overlayState2: MutableState<Any?>,
    overlayFlag: MutableState<Any?>,
    scope: BoxWithConstraintsScope,
) {
    val maxWidth = scope.constraints.maxWidth.toFloat()
    val zoomState = remember { mutableStateOf(false) }
    LaunchedEffect(isFullscreen) { zoomSync(isFullscreen, zoomState) }
    val isZoomed = zoomState.value
    LaunchedEffect(isZoomed) { playerSync(player, zoomState) }
    val zoomHintState = remember { mutableStateOf(0) }
    val haptic = LocalHapticFeedback.current
    var modifier: Modifier = Modifier.fillMaxSize()
    if (controlsVisible && isFullscreen) {
        // Double-tap zoom is only wired up while the controls are shown in fullscreen. Dropping
        // the condition removes the handler from the chain.
        val handler: PointerInputEventHandler = tapHandler(haptic, zoomState, zoomHintState)
        modifier = modifier.pointerInput(Unit, handler)
    }
    if (focusEnabled) {
        val keyHandler = keyHandler(
            isFullscreen, appState, player, playerState, sizeState, rippleRadiusState, keyState,
            endedState, seekStepState,
        )
        // focusable() has to be in the chain for focusRequester to take focus. Key events only
        // arrive while this node holds focus.
        modifier = modifier.onKeyEvent(keyHandler).focusRequester(focusRequester).focusable()
    }
    val controlsVisibleCopy = controlsVisible
    val hasDuration = playerState.value.durationMs > 0L
    val video = appState.playback.video
    // Restarts the drag gesture when visibility changes, when a duration first becomes known, or
    // when the video switches to or from live.
    val dragKeys = arrayOf(controlsVisibleCopy, hasDuration, video != null && video.live)
    val dragHandler = dragHandler(controlsVisibleCopy, appState, player, seekSource, feedback)
    val modifier1 = modifier.pointerInput(*dragKeys, block = dragHandler)
    val f1 = maxWidth
    val volumeHandler = volumeDragHandler(
        controlsVisibleCopy, appState, isFullscreen, dragState, pausedState, player, playerState,
        tapCountState, isDragging, feedback, f1, sizeState, rippleOriginState, rippleRadiusState,
        endedState, sponsorState, seekStepState,
    )
    // This key holds the raw durationMs rather than a flag, so this handler restarts on every
    // change in duration, not just when it first turns positive.
    val modifier2 = modifier1.pointerInput(
        *arrayOf(controlsVisibleCopy, playerState.value.durationMs, maxWidth, isDragging),
        block = volumeHandler,
    )
    val seekHandler = seekHandler(
        controlsVisibleCopy, isFullscreen, dragEnabled, seekEnabled, appState, volumeOverlayState,
    )
    Box(
        modifier2.pointerInput(
            *arrayOf(controlsVisibleCopy, isFullscreen, seekEnabled, dragEnabled),
            block = seekHandler,
        )
    )
    // Holds the last shown overlay value so it stays visible while fading out.
    val volumeState = remember { mutableStateOf(Pair("volume", 0.0f)) }
    val volume = volumeOverlayState.value
    if (volume != null) volumeState.value = volume
    AnimatedVisibility(
        visible = volumeOverlayState.value != null,
        modifier = with(scope) {
            // Brightness sits on the right edge. Every other overlay kind sits on the left.
            Modifier.align(
                if (volumeState.value.first == "brightness") Alignment.CenterEnd else Alignment.CenterStart,
            )
        }.padding(horizontal = 24.dp),
        enter = fadeIn(tween(150)),
        exit = fadeOut(tween(250)),
    ) {
        volumeOverlayContent(isFullscreen, volumeState, this)
    }
    val size = sizeState.value
    if (size != null) {
        val second = size.second
        JumpRipple(
            scope,
            size.first,
            second,
            rippleOriginState.value,
            rippleRadiusState.intValue,
            f1,
        )
    }
    // These remember calls only live inside this branch. If the count drops back to 0, the
    // animation state is thrown away.
    if (tapCountState.intValue > 0) {
        val animatable = remember { Animatable(1.0f) }
        val tapValue = tapCountState.intValue
        // Keyed on the tap count, so each new tap restarts the pulse.
        LaunchedEffect(tapValue) { rippleAnimation(animatable) }
        // Nothing is drawn while the value sits at 1.0, which is also its starting value.
        if (animatable.value < 1.0f) {
            val modifier3 = with(scope) { Modifier.align(Alignment.Center) }.size(64.dp)
            // Fades out as it grows. For example, v = 0.4 gives alpha 0.6 and scale 1.2, and v =
            // 1.0 gives alpha 0 and scale 1.5.
            val layerBlock: (GraphicsLayerScope) -> Unit = { layer ->
                val v = animatable.value
                layer.alpha = 1.0f - v
                val s = v * 0.5f + 1.0f
                layer.scaleX = s
                layer.scaleY = s
            }
            val modifier4 = modifier3.graphicsLayer(layerBlock)
                .clip(CircleShape)
                .background(Color(1711276032))
            Box(modifier4, contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = (if (pausedState.value) Sym.playArrow else Sym.pause).fill,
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
        enter = fadeIn(tween(150))
            .plus(scaleIn(initialScale = 0.92f)),
        exit = fadeOut(tween(150))
            .plus(scaleOut(targetScale = 0.94f)),
    ) {
        val pair = seekPreviewHolder.value
        val longValue = pair.first
        val longValue1 = pair.second
        val modifier6 = Modifier.clip(RoundedCornerShape(20.dp))
            .background(Color(2399141888L))
            .padding(22.dp, 12.dp)
        Column(
            modifier = modifier6,
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = durationMs(longValue),
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            // A negative delta shows "-", while zero and positive deltas show "+". For example,
            // -15000 is shown as "-" followed by durationMs(15000).
            Text(
                text = (if (longValue1 < 0L) "-" else "+") + durationMs(abs(longValue1)),
                color = accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
    AnimatedVisibility(
        visible = sponsorState.value != null,
        modifier = with(scope) { Modifier.align(Alignment.TopCenter) }.padding(top = 12.dp),
        enter = fadeIn(tween(150)),
        exit = fadeOut(tween(150)),
    ) {
    }
    // The spinner is hidden only when the video has ended and the controls are showing.
    if (playerState.value.buffering && (!endedState.value || !controlsVisible)) {
        CircularProgressIndicator(
            modifier = with(scope) { Modifier.align(Alignment.Center) }.size(48.dp),
            color = Color.White,
            strokeWidth = 3.dp,
        )
    }
    // The end overlay also appears when playback is paused and the controls are hidden.
    val finished = endedState.value || playerState.value.ended ||
        (!playerState.value.playing && !controlsVisible)
    AnimatedVisibility(
        visible = finished,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        overlayContent(
            controlsVisible, appState, isFullscreen, playerState, player, overlayFocusRequester,
            overlayState, seekStepState, overlayState2, focusEnabled, overlayFlag, this,
        )
    }
    // Unlike the overlay above, this flag is true whenever playback isn't running, whether or not
    // the controls are visible.
    SponsorPill(
        scope,
        appState,
        endedState.value || playerState.value.ended || !playerState.value.playing,
    )
    if (zoomHintState.value > 0) {
        val hintState = remember { mutableStateOf(false) }
        // Keyed on the toggle counter, so every zoom toggle restarts the hint timer.
        LaunchedEffect(zoomHintState.value) { hintTimer(hintState) }
        val hintVisible = hintState.value
        AnimatedVisibility(
            visible = hintVisible,
            modifier = with(scope) { Modifier.align(Alignment.TopCenter) }.padding(top = 28.dp),
            enter = fadeIn(tween(150)),
            exit = fadeOut(tween(250)),
        ) {
            // Reads the zoom state at display time, so the label reflects the mode just entered.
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
    // Runs on first composition and again every time ended flips.
    LaunchedEffect(ended) { upNextEffect(appState, playerState) }
    val upNext = appState.playback.upNext
    AnimatedVisibility(
        visible = upNext != null,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(tween(150)),
        exit = fadeOut(tween(150)),
    ) {
        // Keeps the last up-next video so the card stays visible while fading out.
        val upNextState = remember { mutableStateOf<Video?>(null) }
        // Keeps the last non-null video, so the card can fade out after upNext is cleared.
        if (upNext != null) upNextState.value = upNext
        val video2 = upNextState.value
        if (video2 != null) UpNextCard(appState, video2, isFullscreen)
    }
    // Requiring durationMs > 0 keeps the progress division below from dividing by zero.
    if (!endedState.value && !isFullscreen && playerState.value.durationMs > 0L &&
        playerState.value.playing
    ) {
        val modifier3 = with(scope) { Modifier.align(Alignment.BottomStart) }.fillMaxWidth()
        val f2 = 2f
        val modifier4 = modifier3.height(f2.dp).background(Color(1442840575))
        Box(
            modifier4,
            contentAlignment = Alignment.TopStart,
        ) {
            // For example, 30000 of 120000 ms fills 0.25 of the width. A position past the
            // duration is clamped to 1.0.
            val coerceIn = (playerState.value.positionMs.toFloat() /
                playerState.value.durationMs.toFloat()).coerceIn(0.0f, 1.0f)
            Box(
                Modifier.fillMaxWidth(coerceIn)
                    .height(f2.dp)
                    .background(red),
            )
        }
    }
}
