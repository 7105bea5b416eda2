package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

/** Moves the slide by the horizontal part of [d] without animating. */
internal suspend fun snapSlideBy(slide: Animatable<Float, AnimationVector1D>, d: Offset) {
    // Adds to the current value, so successive drags accumulate; stops running animations.
    slide.snapTo(slide.value + d.x)
}
