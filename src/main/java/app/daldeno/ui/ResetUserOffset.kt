/*
 * Suspends while animating the user offset back to zero over Motion.MEDIUM (250 ms) with tween's
 * default easing.
 */
package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun resetUserOffset(user: Animatable<Float, AnimationVector1D>) {
    user.animateTo(0f, tween(Motion.MEDIUM))
}
