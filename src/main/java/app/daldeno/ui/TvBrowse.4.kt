package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.daldeno.engine.Video

/** Start margin shared by TV rows and headers. */
private val TV_EDGE = 40.dp

/** Tile with a centred label that runs [onClick] when clicked; it turns white while focused. */
@Composable
private fun TvMoreTile(label: String, width: Dp, onClick: () -> Unit) {
    // One source feeds both the clickable and the focus read, so focus changes recolour the tile;
    // remember keeps it across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Box(
        modifier = Modifier
            .width(width)
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(12.dp))
            .background(if (focused) Color.White else MaterialTheme.colorScheme.surfaceVariant)
            .combinedClickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label turns black while focused so it stays readable on the white background.
        Text(
            label,
            color = if (focused) Color.Black else MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * A shelf: a header followed by a horizontally scrollable row of cards.
 * Nothing is shown when [items] is empty.
 */
@Composable
fun TvShelf(
    title: String,
    items: List<Video>,
    app: AppState,
    modifier: Modifier = Modifier,
    firstFocus: FocusRequester? = null,
    onOpen: (Video) -> Unit = {},
    onAll: (() -> Unit)? = null,
) {
    // Keep each id at most once so no card appears twice in a row.
    val list = items.distinctBy { it.id }
    // Checked after removing duplicates, so a title is never shown without cards.
    if (list.isEmpty()) return

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The start padding equals the row's start content padding, so the title lines up with the
        // first card.
        Text(
            title,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = TV_EDGE, top = 0.dp, end = 0.dp, bottom = 12.dp),
        )
        TvPinned(TV_EDGE) {
            // The row content is rebuilt only when one of these keys changes; otherwise the same
            // lambda is reused across recompositions.
            val content: LazyListScope.() -> Unit = remember(list, app, firstFocus, onOpen, onAll) {
                { tvShelfRow(list, onAll, app, onOpen, firstFocus, this) }
            }
            // The 120.dp end padding leaves space after the last card so it can scroll in from the
            // right edge.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(start = TV_EDGE, top = 8.dp, end = 120.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                content = content,
            )
        }
    }
}
