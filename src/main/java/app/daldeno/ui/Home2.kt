package app.daldeno.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Item
import coil3.compose.AsyncImage
import coil3.request.ImageRequest

private const val PICK_MS = 7000L

// Look 3 outside discover mode and off TV gets the hero layout; everything else uses the grid.
@Composable
fun HomeFeed(
    items: List<Item>,
    app: AppState,
    showThumbs: Boolean,
    onEnd: suspend () -> Unit,
    inline: Boolean,
    header: @Composable () -> Unit,
    onRefresh: (suspend () -> Unit)? = null,
) {
    val cycling = LocalLook.current == 3 && !app.discover && !app.platform.tv
    if (cycling) Home2(app, items, showThumbs, onEnd, header, onRefresh)
    else ItemGrid(items, app, null, null, showThumbs, onEnd, false, header, false, inline, onRefresh)
}

// Blurred, crossfading thumbnail backdrop that fades into the theme background.
@Composable
fun Backdrop(thumb: String?, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val bg = MaterialTheme.colorScheme.background
    // Luminance below 0.5 counts as a dark theme, where the image gets the stronger alpha (.62
    // against .42).
    val dark = bg.luminance() < 0.5f
    Box(modifier) {
        // A null thumb crossfades to no image, leaving just the gradient.
        Crossfade(thumb, Modifier.matchParentSize(), animationSpec = tween(900)) { t ->
            if (t != null) {
                // Decodes at only 32x24; the 48dp blur hides the low resolution, so a full-size
                // bitmap is never needed.
                AsyncImage(ImageRequest.Builder(ctx).data(t).size(32, 24).build(), null,
                    Modifier.fillMaxSize().blur(48.dp), contentScale = ContentScale.Crop,
                    alpha = if (dark) .62f else .42f)
            }
        }
        // vertical fade so the image dissolves into the background
        Box(Modifier.matchParentSize().background(Brush.verticalGradient(
            0f to bg.copy(alpha = .15f),
            .50f to bg.copy(alpha = .6f),
            1f to bg,
        )))
    }
}

// fades and slides the content up into place whenever key changes
@Composable
fun Modifier.riseIn(key: Any): Modifier {
    // Keyed by key, so a new key starts a fresh Animatable at 0 and the rise replays.
    val a = remember(key) { Animatable(0f) }
    LaunchedEffect(key) { a.animateTo(1f, tween(480, easing = Motion.out)) }
    // Read inside graphicsLayer, so each frame updates the layer without recomposing. At 0.5,
    // alpha is half and the offset 18dp.
    return this.graphicsLayer { alpha = a.value; translationY = (1f - a.value) * 36.dp.toPx() }
}
