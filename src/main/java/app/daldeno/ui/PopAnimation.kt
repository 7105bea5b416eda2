package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Pop: snap to 0.9, then spring back to 1.0 (damping 0.4, stiffness 1500). */
suspend fun popAnimation(pop: Animatable<Float, AnimationVector1D>) {
    // Snapping first restarts the pop from 0.9 even while an earlier pop is still springing.
    pop.snapTo(0.9f)
    pop.animateTo(1f, spring(dampingRatio = 0.4f, stiffness = 1500f))
}
