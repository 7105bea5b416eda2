package app.daldeno.ui

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal val CARD = 214.dp
private val TV_EDGE = 40.dp

/** Provides a [TvScroll] bring-into-view spec offset by [topInset] to [content]. */
@Composable
fun TvPinned(topInset: Dp = 0.dp, content: @Composable () -> Unit) {
    val density = LocalDensity.current
    // Keyed in pixels, so a density change rebuilds the spec even when the inset in dp stays the
    // same.
    val insetPx = with(density) { topInset.toPx() }
    // Rebuilt whenever the inset in pixels changes.
    val spec = remember(insetPx) { TvScroll(insetPx, 0f, true) }
    // Scrollable containers inside content read this spec when bringing a focused child into view.
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}
