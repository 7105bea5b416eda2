package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Animate the chrome in: a slower reveal when [move] is 0, a quicker emphasized one otherwise. */
internal suspend fun showShell(shown: Animatable<Float, AnimationVector1D>, move: Int) {
    val (f, d) = when {
        move == 0 -> Motion.out to 400
        else -> Motion.emphasizedIn to Motion.MEDIUM
    }
    // Always ends at 1 with no delay: 400 ms when move is 0, otherwise 250 ms.
    shown.animateTo(1f, tween(d, 0, f))
}
