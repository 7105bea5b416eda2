/*
 * Shared animation constants; durations are passed to tween as milliseconds and curves as its
 * easing.
 */
package app.daldeno.ui

import androidx.compose.animation.core.CubicBezierEasing

/** Motion durations and easing curves. */
object Motion {
    /**
     * Values are milliseconds when given to tween, as MEDIUM is for lyric seeks.
     */
    const val SHORT = 150; const val MEDIUM = 250; const val LONG = 350
    val emphasizedIn = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)
    val emphasizedOut = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)
    val standard = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    val out = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)
}
