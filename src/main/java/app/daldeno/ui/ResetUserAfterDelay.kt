package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

/** Reset the user offset back to zero once the user stops browsing lyrics. */
private suspend fun resetUserAfterDelay(
    at: Long, user: Animatable<Float, AnimationVector1D>, userAt: MutableLongState,
) {
    delay(3500)
    // The reset is skipped if userAt no longer equals at after the 3500 ms wait.
    if (userAt.longValue == at) user.animateTo(0f, spring(dampingRatio = 0.9f, stiffness = 80f))
}
