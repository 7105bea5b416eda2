/*
 * Shifts pull by dy instantly, clamped so it never drops below zero.
 */
package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun pullSnapTo(pull: Animatable<Float, AnimationVector1D>, dy: Float) {
    pull.snapTo((pull.value + dy).coerceAtLeast(0f))
}
