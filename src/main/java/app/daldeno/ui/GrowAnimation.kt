/*
 * Restarts a grow progress animation from 0 to 1 over 520 ms; snapping to zero first makes each
 * call replay from the start.
 */
package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun growAnimation(grow: Animatable<Float, AnimationVector1D>) {
    grow.snapTo(0f); grow.animateTo(1f, tween(520, easing = LinearOutSlowInEasing))
}
