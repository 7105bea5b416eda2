package app.daldeno.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.daldeno.engine.Video

// The focusable video card: a thumbnail or badge, a long-press menu, the title and a
// subline. It scales and frames itself on focus and routes clicks to the watch action
// or a custom handler.
@Composable
fun TvCard(
    v: Video,
    app: AppState,
    modifier: Modifier = Modifier,
    list: List<Video> = emptyList(),
    onFocus: () -> Unit = {},
    onClick: (() -> Unit)? = null,
) {
    // Kids mode: cards from channels that are not allowed are not shown.
    if (!kidsAllow(app, v.channelId)) return
    // Shared with combinedClickable below, so `focused` tracks the focus of the clickable node
    // itself.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Grows to 1.08× over 150ms on focus and returns to 1× when focus leaves.
    val scale by animateFloatAsState(
        if (focused) 1.08f else 1f,
        tween(150, easing = Motion.standard),
    )
    // State for the long-press menu.
    val menuOpen = remember { mutableStateOf(false) }
    // Read once per composition and passed to subline, so the subline text follows the calm
    // setting.
    val calm = app.store.settings.value.calm
    // Tell the parent when this card gains focus.
    LaunchedEffect(focused) { if (focused) onFocus() }
    // A focused card sits at zIndex 1 so its enlarged 1.08× drawing overlaps its neighbours
    // instead of being covered by them. Indication is null: focus is shown only by scale, border
    // and title contrast.
    Column(
        modifier
            .zIndex(if (focused) 1f else 0f)
            // Scale around a point near the top centre of the card.
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                transformOrigin = TransformOrigin(0.5f, 0.3f)
            }
            // `combinedClickable` so a long-press is distinguished from a click:
            // click → onClick (or watch), long-press → menu.
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                onLongClick = { menuOpen.value = true },
                onClick = { if (onClick != null) onClick() else app.watch(v, list) },
            ),
    ) {
        // 16:9 from the width: a card 320dp wide gets a 180dp tall thumbnail.
        val thumbModifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
        // The white frame surrounds only the thumbnail, not the text, and uses the same 12dp
        // corner radius as the clip and Thumb, so the outline follows the rounded image.
        Box(
            if (focused) thumbModifier.border(3.dp, Color.White, RoundedCornerShape(12.dp)) else thumbModifier,
            contentAlignment = Alignment.TopStart,
        ) {
            // Hide thumbnails mode: a colour block with the video's badge instead of the thumbnail.
            if (app.store.settings.value.hideThumbs) {
                Box(
                    Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        badge(v),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                Thumb(v, app, Modifier.fillMaxSize(), radius = 12)
            }
            // Zero-size anchor at the bottom end for the long-press menu.
            Box(Modifier.align(Alignment.BottomEnd).size(0.dp)) {
                // Receives the MutableState itself rather than its value, so the menu sees the
                // flag set by the long-press.
                VideoMenu(v, app, open = menuOpen)
            }
        }
        // Two lines at most. Unfocused titles are drawn at 82% alpha, so the focused title stands
        // out.
        Text(
            titleOf(v, app),
            fontSize = 14.sp,
            lineHeight = 18.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 10.dp),
            color = if (focused) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f),
        )
        Text(
            subline(v, calm),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}
