/*
 * Draws one short as a portrait thumbnail tile with its title over a dark gradient at the bottom,
 * and a click on the tile passes the video to app.watch. It is invoked per list position with the
 * backing list, and LocalCompact picks the tile width.
 */
package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Video

class ShortsItem(private val items: List<Any>, private val app: AppState) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        // The position must hold a Video, or this cast throws.
        val v = items[i] as Video
        val shape = RoundedCornerShape(18.dp)
        Box(
            Modifier.width(if (LocalCompact.current) 140.dp else 170.dp).aspectRatio(9f / 16f).clip(shape)
                .tvClickable(shape) { app.watch(v) },
            contentAlignment = Alignment.TopStart
        ) {
            Img(v.thumb, Modifier.fillMaxSize())
            // This scrim sits over the image. It stays transparent down to 55% of the height, then
            // darkens toward the bottom so the white title stays readable.
            Box(
                Modifier.matchParentSize().background(
                    Brush.verticalGradient(0.55f to Color.Transparent, 1.0f to Color(0xD9000000))
                )
            )
            Text(
                titleOf(v, app), color = Color.White,
                style = MaterialTheme.typography.labelLarge, maxLines = 3, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.BottomStart).padding(10.dp)
            )
        }
    }
}
