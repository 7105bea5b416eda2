package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Ripple shown on one side after a double-tap seek, with arrows and the number of seconds jumped.
// The grow animation restarts whenever trigger changes.
@Composable
private fun BoxScope.JumpRipple(direction: Int, seconds: Int, tap: Offset, trigger: Int, spread: Float) {
    val grow = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        // Snapping back to zero makes a repeated tap restart the ripple at the tap point instead
        // of continuing from the current radius.
        grow.snapTo(0f)
        grow.animateTo(1f, tween(500, easing = Motion.out))
    }
    val shade = remember { Animatable(0f) }
    // Keyed on Unit, so the side shading fades in once and stays lit through repeated taps.
    LaunchedEffect(Unit) { shade.animateTo(1f, tween(150)) }
    Box(
        Modifier
            .fillMaxHeight()
            .fillMaxWidth(0.42f)
            .align(if (direction < 0) Alignment.CenterStart else Alignment.CenterEnd)
            .clipToBounds()
            .drawBehind {
                val t = grow.value
                val r = t * spread
                // Each ring fades as it grows: at t = 1 this outer one has alpha 0.45 × 0.45 ≈
                // 0.20.
                drawCircle(Color.White.copy(alpha = 0.45f * (1f - t * 0.55f)), r, tap)
                drawCircle(Color.White.copy(alpha = 0.3f * (1f - t * 0.6f)), r * 0.7f, tap)
                drawCircle(Color.White.copy(alpha = 0.18f * (1f - t * 0.7f)), r * 0.45f, tap)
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
            // The placeholder is filled after translation, so every translated string must keep
            // {n}.
            Text(tr("{n} seconds").replace("{n}", seconds.toString()), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
