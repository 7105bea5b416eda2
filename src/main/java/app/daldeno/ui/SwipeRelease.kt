/*
 * Ends a swipe: either flings it off screen and closes playback, or springs back to zero, keeping
 * release velocity.
 */
package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.Velocity
import kotlin.math.abs

internal suspend fun swipeRelease(
    swipe: Animatable<Float, AnimationVector1D>,
    w: Float,
    vel: Velocity,
    fling: Float,
    haptic: HapticFeedback,
    pb: Playback,
) {
    // Commit past 35% of width (350 of w 1000) or faster than fling.
    if (abs(swipe.value) > w * 0.35f || abs(vel.x) > fling) {
        // Adds 0.1 s of velocity: offset -50, vel.x 800 gives 30, so exit right.
        val dir = if (swipe.value + vel.x * 0.1f > 0) 1f else -1f
        haptic.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
        swipe.animateTo(dir * w, tween(Motion.SHORT, easing = Motion.emphasizedOut), vel.x)
        pb.close()
    } else {
        swipe.animateTo(0f, spring(dampingRatio = 0.8f, stiffness = 600f), vel.x)
    }
}
