package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds as clipContentToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath

// Draws the oval sector of the jump gesture and the ripple circle clipped to it.
private fun DrawScope.drawJumpRipple(
    sectorAlpha: Animatable<Float, AnimationVector1D>,
    direction: Int,
    touchOffset: Offset,
    startWidth: Float,
    rippleProgress: Animatable<Float, AnimationVector1D>,
) {
    val sector = Path()
    // The oval is twice the canvas width and sits half off-screen, so only its curved inner half
    // shows, at the edge opposite the jump direction.
    val left = if (direction < 0) -size.width else 0f
    val right = if (direction < 0) size.width else size.width * 2f
    sector.addOval(Rect(left, -size.height * 0.35f, right, size.height * 1.35f))
    drawPath(sector, Color.White.copy(alpha = 0.16f * sectorAlpha.value))
    // For forward jumps the touch was recorded against a width of startWidth, so x is shifted left
    // by the extra width; with startWidth 300, width 100 and x 250, the ripple centres at 50.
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

private fun Modifier.clipToBounds() = this.then(Modifier.clipContentToBounds())

@Composable
private fun Arrows(
    direction: Int,
    modifier: Modifier,
    animate: Boolean = false,
) {
    // A phase of -1 marks the static case, where every arrow is fully opaque.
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
            val active = if (phase < 0f) 1f else {
                (1f - (((phase - arrowIndex) % 3f + 3f) % 3f).coerceAtMost(1f))
                    .coerceIn(0.3f, 1f)
            }
            val left = index * arrowWidth
            val arrow = Path()
            if (direction > 0) {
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
