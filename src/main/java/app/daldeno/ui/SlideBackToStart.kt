/*
 * Animates a horizontal slide offset back to zero, the animated counterpart of snapSlideBy's
 * instant moves.
 */
package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Animate the slide back to 0. */
internal suspend fun slideBackToStart(slide: Animatable<Float, AnimationVector1D>) {
    // Suspends until the slide reaches zero, unless another animateTo or snapTo on slide
    // interrupts it.
    slide.animateTo(0f, tween(Motion.SHORT))
}
