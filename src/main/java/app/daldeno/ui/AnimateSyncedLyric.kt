package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

private suspend fun animateSyncedLyric(
    wait: Long, a: Animatable<Float, AnimationVector1D>, target: Float, far: Boolean,
) {
    // A zero or negative wait starts at once. Cancelling during the delay skips the animation.
    if (wait > 0) delay(wait)
    // far seek: fixed-length tween with the standard easing; near lines use a spring.
    a.animateTo(target, if (far) tween(Motion.MEDIUM, easing = Motion.standard) else spring(0.86f, 140f))
}
