/*
 * Routes one drag delta: a sideways gesture moves swipe by x, anything else, including undecided
 * null, moves progress by y.
 */
package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

internal suspend fun dragUpdate(
    sideways: Ref.ObjectRef<Boolean?>,
    swipe: Animatable<Float, AnimationVector1D>,
    delta: Offset,
    progress: Animatable<Float, AnimationVector1D>,
    range: Float,
) {
    if (sideways.element == true) {
        swipe.snapTo(swipe.value + delta.x)
    } else {
        // E.g. delta.y 50 with range 500 adds 0.1, clamped to 0..1.
        progress.snapTo((progress.value + delta.y / range).coerceIn(0f, 1f))
    }
}
