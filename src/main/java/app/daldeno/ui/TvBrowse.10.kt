package app.daldeno.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.daldeno.engine.Video

private fun tvSubsVideos(s: androidx.compose.runtime.MutableState<List<Video>>) = s.value
private fun tvSubsFlag(s: androidx.compose.runtime.MutableState<Boolean>) = s.value
private fun setTvSubsFlag(s: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { s.value = v }

/**
 * TV channel bubble: a 72dp circular avatar with the channel name beneath.
 * NOT a card, NOT a thumbnail-shaped rectangle. On focus it lifts (scales up)
 * and gains a white ring, matched by the text colour.
 */
@Composable
private fun TvChannelBubble(
    name: String,
    avatarUrl: String,
    symbol: Symbol? = null,
    onClick: () -> Unit,
) {
    // One interaction source feeds both the clickable and the focus state, so focus gained by the
    // clickable drives scale, ring and text colour.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Focus animates the scale between 1.0 and 1.1 over 150 ms.
    val scale by animateFloatAsState(if (focused) 1.1f else 1.0f, tween(150))

    // Scaling happens in graphicsLayer, so the lift never changes layout size and neighbouring
    // bubbles don't move; at 1.1 the 72dp avatar draws at about 79dp inside the 92dp column. With
    // indication null there is no ripple, so focus shows only through scale, ring and text colour.
    Column(
        modifier = Modifier
            .width(92.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .combinedClickable(interactionSource = interaction, indication = null, onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clip comes before background so the fill is circular; the ring is added only while
        // focused.
        val avatarMod = Modifier
            .size(72.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .let { if (focused) it.border(3.dp, Color.White, CircleShape) else it }
        Box(modifier = avatarMod, contentAlignment = Alignment.Center) {
            // A given symbol takes the place of the Avatar.
            if (symbol != null) {
                Icon(symbol.outline, null, Modifier.size(28.dp))
            } else {
                Avatar(avatarUrl, 72)
            }
        }
        // One line with an ellipsis keeps every bubble the same height whatever the name length.
        Text(
            name,
            modifier = Modifier.padding(top = 8.dp),
            fontSize = 12.sp,
            color = if (focused) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
