package app.daldeno.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.CloseFullscreen
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.daldeno.engine.SwitchPlayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.onEach

private val PILL = Color(0x66000000)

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
    var overIdle by remember { mutableStateOf(false) }
    val overWindow by rememberWindowHoverState()
    // Compose state cannot be combined as a flow directly, so the hover value is mirrored into a
    // StateFlow on every recomposition; a StateFlow ignores writes of an equal value, so
    // recomposing does not re-trigger the timer.
    val overWindowFlow = remember { kotlinx.coroutines.flow.MutableStateFlow(true) }
    overWindowFlow.value = overWindow
    // Keyed on the session, so a new session restarts the hide timer and drops the collector that
    // belonged to the previous one.
    LaunchedEffect(s) {
        var lastInteraction = 0L
        // Emits whenever the mouse moves or the cursor enters or leaves the window. The flowOf(0L)
        // seed gives combine a first value, so a decision is made before any mouse event arrives.
        kotlinx.coroutines.flow.combine(
            kotlinx.coroutines.flow.merge(
                kotlinx.coroutines.flow.flowOf(0L),
                swing.mouse.onEach { lastInteraction = System.currentTimeMillis() },
            ),
            overWindowFlow,
        ) { _, cursorOver ->
            val show = System.currentTimeMillis() - lastInteraction < 2200 || cursorOver || overIdle
            // React immediately the moment the cursor entered the window.
            if (cursorOver) showOverlay = true
            // Showing is set here, before collectLatest, so the overlay appears at once rather
            // than after the delay below.
            if (show) showOverlay = true
            show
        }.collectLatest { should ->
            if (should) {
                // A cursor resting in the window without moving produces no new emission, so the
                // overlay still hides 2200 ms after the last event.
                delay(2200)
                // Focus inside the bottom controls keeps the overlay up, so keyboard use is not
                // interrupted.
                if (!overIdle) showOverlay = false
            } else showOverlay = false
        }
    }

    // Fraction the user is dragging to; null means the bar follows the player. It is reset for
    // each session.
    var draftFrac by remember(s) { mutableStateOf<Float?>(null) }
    // Null while the duration is not positive, which disables the seek bar. For example, position
    // 30000 of duration 120000 gives 0.25. The result is clamped to the slider's 0..1 range.
    val pos = playerState.duration.takeIf { it > 0 }?.let { d ->
        (draftFrac ?: (playerState.position.toFloat() / d)).coerceIn(0f, 1f)
    }
    var speedMenu by remember { mutableStateOf(false) }

    // Only the mouse layout is built here; nothing renders when mouse is false.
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
                expanded = speedMenu,
                onSpeedMenuChange = { speedMenu = it },
                focusRequester = focusRequester,
                onFocusChanged = { focused -> overIdle = focused },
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
    onSpeedMenuChange: (Boolean) -> Unit,
    focusRequester: FocusRequester? = null,
    onFocusChanged: (Boolean) -> Unit = {},
) {
    val player = state.player
    Box(Modifier.fillMaxSize()) {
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
                // Leaves fullscreen by clearing the app flag rather than calling the fullscreen
                // host.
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
        if (playerState.ended) {
            Row(
                Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The seek comes before play, so an ended video starts again from the beginning
                // instead of at its end.
                PlayButton(playerState) {
                    player.seekTo(0L)
                    player.play()
                }
                if (state.playback.next != null) {
                    SkipButton(Sym.skipNext.fill, tr("Next"), onClick = { state.playback.skipNext() })
                }
            }
        }
        // hasFocus is true when any child has focus, which is what keeps the overlay from
        // auto-hiding.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .onFocusChanged { onFocusChanged(it.hasFocus) }
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xAA000000))))
                .padding(horizontal = 12.dp)
                .padding(top = 24.dp, bottom = 4.dp),
        ) {
            // Dragging only updates the draft fraction; the player seeks once, when the drag
            // finishes.
            SeekBar(state, playerState, position, onPreviewSeek) { f ->
                seekPreview(player, playerState, onCommitSeek, f)
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Bar(
                    (if (playerState.playing) Sym.pause else Sym.playArrow).fill,
                    tr(if (playerState.playing) "Pause" else "Play"),
                    focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier,
                ) {
                    // Ended is checked first because an ended video is not playing, and a plain
                    // play would resume at the end.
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
                if (player.hasVolume) {
                    Volume(state, playerState)
                }
                Spacer(Modifier.width(8.dp))
                TimeText(state, playerState, position) {
                    if (playerState.playing) player.pause() else player.play()
                }
                Spacer(Modifier.weight(1f))
                // The badge is shown only off normal speed. Clicking it opens the same menu as the
                // settings button.
                if (playerState.speed != 1f) {
                    // Speed badge, opens the settings menu
                    Text(
                        "${playerState.speed}x",
                        Modifier
                            .padding(end = 6.dp)
                            .clip(CircleShape)
                            .background(PILL)
                            .clickable { onSpeedMenuChange(true) }
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                CastButton(state, size = 26)
                CaptionsButton(state, playerState) {}
                Box {
                    // Toggles the menu from its current expanded state.
                    Bar(Sym.settings.fill, tr("Settings")) { openSettingsMenu(onSpeedMenuChange, expanded) }
                    DropdownMenu(expanded, { onSpeedMenuChange(false) }) {
                        settingsMenuContent(state, onSpeedMenuChange)
                    }
                }
                FullscreenButton(state, fullscreen)
            }
        }
    }
}

private val Lavender: Color @Composable get() = MaterialTheme.colorScheme.primary

@Composable
private fun FullscreenButton(state: AppState, fullscreen: Boolean) {
    val full = localFullscreenHost.current
    // No button is shown without a fullscreen host or an active session.
    if (full == null || state.playback.session == null) return
    Row(
        Modifier
            .padding(12.dp)
            .size(72.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(if (fullscreen) "#000000".color.copy(.55f) else "#9A1166".color),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton({
            if (fullscreen) {
                full.onExit()
            } else {
                full.onEnter()
            }
        })
        {
            Icon(
                if (fullscreen) Icons.Outlined.CloseFullscreen else Icons.Outlined.OpenInFull,
                tr(if (fullscreen) "Exit fullscreen" else "Fullscreen"),
                Modifier.size(34.dp),
                'E'.color,
            )
        }
    }

}

@Composable
private fun SkipButton(icon: ImageVector, label: String, enabled: Boolean = true, onClick: () -> Unit) =
    IconButton(onClick, enabled = enabled) { Icon(icon, label) }

@Composable
private fun Bar(icon: ImageVector, s: String, modifier: Modifier = Modifier,
                onClick: () -> Unit) =
    Row( modifier.padding(12.dp).size(72.dp).clip(RoundedCornerShape(22.dp)).background(Color.Black.copy(.55f)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ){
        IconButton(
            onClick = onClick,
            content = { Icon(icon, s) }
        )
    }


@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SeekBar(
    state: AppState,
    playerState: PlayerState,
    frac: Float?,
    onPreviewSeek: (Float) -> Unit,
    onCommitSeek: (Float) -> Unit
) = Slider(
    value = frac ?: 0f,
    onValueChange = onPreviewSeek,
    onValueChangeFinished = { onCommitSeek(frac ?: 0f) },
    enabled = frac != null,
    colors = SliderDefaults.colors(
        thumbColor = Lavender,
        activeTrackColor = Lavender,
        inactiveTrackColor = "#424244".color
    ),
    track = {
        SliderDefaults.Track(
            colors = SliderDefaults.colors(
                activeTrackColor = Lavender,
                inactiveTrackColor = "#424244".color,
                disabledActiveTrackColor = "#424244".color,
                disabledInactiveTrackColor = "#424244".color
            ),
            sliderState = it,
            modifier = Modifier.height(2.dp).clip(CircleShape)
        )
    },
    thumb = {
        SliderDefaults.Thumb(
            remember { MutableInteractionSource() },
            enabled = frac != null,
            colors = SliderDefaults.colors(Lavender)
        )
    },
    modifier = Modifier.fillMaxWidth(),
)

@Composable
private fun TimeText(state: AppState, playerState: PlayerState, frac: Float?, onClick: () -> Unit) {
    val d = playerState.duration
    val left = if (d > 0) {
        // While dragging, the time shown follows the thumb rather than the player. For example,
        // 0.5 of 120000 shows 60000.
        val raw = frac?.let { (it * d).toLong() } ?: playerState.position
        // Remaining time is passed as a negative value. For example, duration 120000 at 30000
        // gives -90000.
        val show = if (state.showRemaining) -(d - raw) else raw
        "  ${show.fmtTime()} / ${d.fmtTime()}"
    } else "–"
    Text(
        left,
        modifier = Modifier.clickable(onClick = onClick),
        color = Color.White.copy(.6f),
        fontSize = 13.sp
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Volume(state: AppState, playerState: PlayerState) {
    // Tapping the icon mutes or restores full volume
    IconButton(onClick = { state.playback.session?.player?.setVolume(if (playerState.volume > 0f) 0f else 1f) },
        content = {
            val volume = playerState.volume
            Icon(
                imageVector = if (volume > 0f) SymbolIcons.volumeUp.fill else SymbolIcons.volumeOff.fill,
                contentDescription = null,
                tint = Color.White.copy(alpha = if (volume > 0f) .9f else .55f)
            )
        })

    // The volume range is 0..1, matching the values the mute toggle writes.
    Slider(
        value = playerState.volume,
        colors = SliderDefaults.colors(
            thumbColor = Color.White,
            activeTrackColor = Color.White.copy(.85f),
            inactiveTrackColor = Color.White.copy(.3f)
        ),
        onValueChange = { state.playback.session?.player?.setVolume(it) },
        modifier = Modifier.width(140.dp).height(25.dp),
        valueRange = 0f..1f,
        track = {
            SliderDefaults.Track(
                sliderState = it,
                colors = SliderDefaults.colors(
                    activeTrackColor = Color.White.copy(.85f),
                    inactiveTrackColor = Color.White.copy(.3f),
                    disabledActiveTrackColor = Color.White.copy(.3f),
                    disabledInactiveTrackColor = Color.White.copy(.3f)
                ),
                modifier = Modifier.height(3.dp).clip(CircleShape)
            )
        },
        thumb = {
            Box(
                Modifier.size(12.dp)
                    .clip(CircleShape)
                    .background(Color.White)
            )
        },
    )
}

/**
 * Maps the fraction onto the duration, so 0.25 of 120000 seeks to 30000. The draft is then cleared
 * so the bar follows the player again.
 */
private fun seekPreview(p: SwitchPlayer, playerState: PlayerState, onCommitSeek: () -> Unit, f: Float) {
    val d = playerState.duration
    p.seekTo((f * d).toLong())
    onCommitSeek()
}

private fun openSettingsMenu(onSpeedMenuChange: (Boolean) -> Unit, expanded: Boolean) = onSpeedMenuChange(!expanded)

@Composable
private fun settingsMenuContent(state: AppState, onSpeedMenuChange: (Boolean) -> Unit) {
    val p = state.player
    val playerState by p.state.collectAsState()
    SettingsRemaining(state, playerState,onSpeedMenuChange)
}

@Composable
private fun SettingsRemaining(state: AppState, playerState: PlayerState, onSpeedMenuChange: (Boolean)->Unit) {

    Text(tr("Time remaining in video"), "t1".style, color = "#E9E9E7".color)
    Text(
        tr("Right click video to disable in future."),
        "bd2".style,
        color = Color.White.copy(.42f)
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(state.showRemaining, { state.showTimeRemaining = it }, Modifier, enabled = true, colors = SwitchDefaults.colors())
        Text(
            if (state.showRemaining) tr("On") else tr("Off"),
            "t2".style,
            color = Color.White.copy(.7f)
        )
        Spacer(Modifier.weight(1f))
    }
    if (!state.next && state.settings.autoplay) {
        Spacer(Modifier.height(18.dp))
        Text(tr("Show countdown"), "t1".style, color = "#E9E9E7".color)
        Text(
            if (tr(
                    "Counts down at the bottom of the screen"
                ).length > 0
            ) tr("Counts down at the bottom of the screen") else "",
            "bd2".style,
            color = Color.White.copy(.42f)
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null countdown setting counts as 10, so the switch starts on; only 0 means off.
            var show = (state.settings.countdownSeconds ?: 10) != 0
            Switch(show, { show = it }, Modifier, enabled = true, colors = SwitchDefaults.colors())
            Spacer(Modifier.width(12.dp))
            Text(
                if (show) tr("On") else tr("Off"),
                "t2".style,
                color = Color.White.copy(.7f)
            )
            Spacer(Modifier.weight(1f))
        }
    }
}


@Composable
private fun CaptionsButton(state: AppState, playerState: PlayerState, onClick: () -> Unit) {

}

@Composable
private fun PlayButton(playerState: PlayerState, onClick: () -> Unit) {
}
