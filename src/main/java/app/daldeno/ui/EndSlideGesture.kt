/*
 * Settles a horizontal slide of the mini player when the drag ends. A slide past 35% of the width
 * commits: it animates off screen, then either closes playback or changes item and slides the new
 * one in. Otherwise an upward drag opens the full screen, and anything else springs back to rest.
 */
package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Video
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal suspend fun endSlideGesture(
    slide: Animatable<Float, AnimationVector1D>,
    haptic: HapticFeedback,
    app: AppState,
    dragY: Ref.FloatRef,
    pointerInput: PointerInputScope,
    v: Video,
    widthPx: MutableState<Float>,
) {
    // With widthPx at 1000, a slide beyond 350 either way commits.
    if (abs(slide.value) > widthPx.value * 0.35f) {
        // commit
        val d = if (slide.value > 0) 1f else -1f
        haptic.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
        slide.animateTo(widthPx.value * d, tween(Motion.SHORT, easing = Motion.emphasizedOut))
        // With no song, a committed slide closes playback instead of changing item.
        if (app.playback.song == null) { app.playback.close(); return }
        // A leftward slide (d < 0) skips to the next item; a rightward one goes to the previous
        // item.
        if (d < 0) app.playback.skipNext() else app.playback.previous()
        // The new item starts half a width on the opposite side, then springs into place.
        slide.snapTo(-d * widthPx.value * 0.5f); slide.animateTo(0f, spring(0.85f, 420f))
    } else if (dragY.element < -with(pointerInput) { 40.dp.toPx() } && abs(slide.value) < with(pointerInput) { 48.dp.toPx() }) {
        // swipe up: open the full screen
        slide.snapTo(0f)
        // The upward drag must be over 40dp while the slide stays under 48dp.
        if (app.playback.song != null) app.go(Screen.NowPlaying) else app.go(Screen.Watch(v.id))
    } else slide.animateTo(0f, spring(0.8f, 600f))
}
