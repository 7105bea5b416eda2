package app.daldeno.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp

private val PILL = Color(0x66000000)

@Composable
private fun SkipButton(icon: ImageVector, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The same source goes to squeeze and clickable, so squeeze sees this button's own presses.
    val interaction = remember { MutableInteractionSource() }
    val haptics = LocalHapticFeedback.current
    // Keyed on haptics and onClick so the wrapper stays the same object across recompositions and
    // is rebuilt only when either input changes. The haptic tick fires before the caller's
    // handler.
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
    // Ended takes priority over buffering, so a finished video shows Replay rather than a spinner.
    // While the spinner shows, the button ignores taps.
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
        // Keyed on the glyph number, so the animation runs only when the glyph changes. Both sides
        // scale between 0.6 and full size on one spring, with a 120 ms fade in and a 90 ms fade
        // out.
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
                    imageVector = if (target == 1) Icons.Filled.Replay else if (target == 3) PlayerIcons.PlayArrow else PlayerIcons.Pause,
                    contentDescription = if (target == 1) "Replay" else if (target == 3) "Play" else "Pause",
                    tint = Color.White,
                    modifier = Modifier.size(38.dp),
                )
            }
        }
    }
}
