/*
 * Turns zoom off when not fullscreen, writing only if it is currently set.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState

internal fun resetZoomWhenNotFullscreen(fullscreen: Boolean, zoom: MutableState<Boolean>) {
    if (!fullscreen && isZoom(zoom)) setZoom(zoom, false)
}
