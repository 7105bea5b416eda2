/*
 * Animates swipe back to zero using the Animatable's default spring.
 */
package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun swipeReset(swipe: Animatable<Float, AnimationVector1D>) {
    swipe.animateTo(0f)
}
