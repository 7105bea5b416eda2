package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Add the drag delta on top of the current user offset. */
private suspend fun nudgeUserOffset(user: Animatable<Float, AnimationVector1D>, dy: Float) {
    // snapTo cancels any running animation on user, so a drag interrupts a reset.
    user.snapTo(user.value + dy)
}
