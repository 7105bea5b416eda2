package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

/**
 * Translucent black backdrop behind the speed pill, so its white text stays readable over video.
 */
private val PILL = Color(0x66000000)

/** Controls drawn over the video: top bar, transport buttons, time pills, seek bar and fullscreen actions. */
@Composable
private fun TouchOverlay(
    appState: AppState,
    playerState: PlayerState,
    fullscreen: Boolean,
    progress: Float?,
    onSeek: (Float) -> Unit,
    onSeekFinished: () -> Unit,
    onItemSelected: (Int) -> Unit,
    onAction: () -> Unit,
    onSettings: () -> Unit,
) {
    val player = appState.player
    val haptics = LocalHapticFeedback.current
    // Toggled by a tap on the time pills
    var overlayVisible by remember { mutableStateOf(false) }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x3D000000))
            .drawWithCache {
                // Cap each fade band at half the height so the two gradients don't overlap
                val band = min((if (fullscreen) 120.dp else 72.dp).toPx(), size.height / 2f)
                val toBlack = Brush.verticalGradient(listOf(Color(0x8C000000), Color.Transparent), 0f, band)
                val fromBlack = Brush.verticalGradient(
                    listOf(Color.Transparent, Color(0x8C000000)),
                    size.height - band,
                    size.height,
                )
                // The brushes are built in the cache block, which runs again when the size
                // changes, so each frame only draws the two rects behind the controls.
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
                    // A non-empty author means video is non-null. The !! relies on video being the
                    // local read once above.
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
                // This button is only shown when the platform reports PiP support and there is no
                // cast link.
                IconButton(onClick = remember(appState) { { appState.platform.startPip() } }) {
                    Icon(Sym.pictureInPicture.fill, tr("Picture-in-picture"), tint = Color.White)
                }
            }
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
            SkipButton(Sym.skipPrevious.fill, tr("Previous"),
                onClick = remember(appState, onAction) { { appState.playback.previous(); onAction() } })
            PlayButton(playerState) {
                // The ended check comes before playing, so pressing the button on a finished video
                // restarts it from 0 instead of toggling pause.
                if (playerState.ended) {
                    // Replay from the top
                    player.seekTo(0)
                    player.play()
                } else if (playerState.playing) {
                    // Haptic feedback is given only for the pause/play toggle, not for a replay.
                    haptics.performHapticFeedback(HapticFeedbackType.ToggleOff)
                    player.pause()
                } else {
                    haptics.performHapticFeedback(HapticFeedbackType.ToggleOn)
                    player.play()
                }
                // onAction runs on every branch, including replay.
                onAction()
            }
            // Next is disabled when the playback has no next item.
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
                // A tap flips overlayVisible and also calls onAction. The flag is passed back in
                // as overlayShown.
                TimePills(
                    appState, playerState, progress, overlayShown = overlayVisible,
                    onTimeTap = remember(onAction) { { overlayVisible = !overlayVisible; onAction() } },
                )
                Spacer(Modifier.weight(1f))
                // The pill appears only when the speed is exactly not 1f. For example, 1.5f shows
                // "1.5x". Tapping it opens the same settings as the gear button.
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
            // The side padding is only needed outside fullscreen, because the fullscreen column
            // already adds 16dp on each side.
            Box(Modifier.padding(horizontal = if (fullscreen) 0.dp else 12.dp)) {
                // A drag fraction is scaled by playerState.duration at release. For example, 0.25
                // of a 200000 duration seeks to 50000. onSeekFinished is called after the seek is
                // issued.
                SeekBar(
                    appState,
                    playerState, progress, onSeek,
                    onSeekChange = remember(player, playerState, onSeekFinished) {
                        { value: Float ->
                            player.seekTo((value * playerState.duration).toLong())
                            onSeekFinished()
                        }
                    }
                )
            }
            // Fullscreen-only actions drawn under the seek bar
            if (fullscreen) FullscreenActions(appState, onExit = remember(onAction) { { onAction() } })
        }
    }
}
