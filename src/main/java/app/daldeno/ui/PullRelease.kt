package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

internal suspend fun pullRelease(
    pull: Animatable<Float, AnimationVector1D>,
    tall: Float,
    speed: Float,
    app: AppState,
) {
    // Dismiss when pulled past a quarter of the height, or flung fast after a small pull.
    val dismiss = pull.value > tall * 0.25f ||
        (speed > 1200f && pull.value > 24f)
    if (dismiss) {
        // Slide fully out to the full height before app.back(), so navigation follows the finished
        // exit.
        pull.animateTo(tall, tween(190, easing = Motion.emphasizedOut))
        app.back()
    } else {
        // Not dismissed: spring back to rest at zero.
        pull.animateTo(0f, spring(dampingRatio = 0.8f, stiffness = 500f))
    }
}
