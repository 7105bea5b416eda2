/*
 * Renders one tappable row of a chapter list for a lazy list. The row shows an optional thumbnail,
 * then the chapter title and its start time. Tapping the row calls player.seekTo with the
 * chapter's startMs and then calls onClose. The row equal to now gets a surfaceVariant background;
 * every other row is transparent.
 */
package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.daldeno.engine.Chapter

internal class ChapterItemContent(
    private val items: List<Chapter>,
    private val player: SwitchPlayer,
    private val onClose: () -> Unit,
    private val now: Chapter?,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within items, since List.get throws on an out-of-range index.
        val ch = items[index]
        // background comes before padding, so the highlight also covers the 16dp and 8dp padding.
        // Because items holds only non-null chapters, a null now matches no row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { player.seekTo(ch.startMs); onClose() }
                .background(
                    if (ch == now) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent,
                )
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An empty thumb draws no image, so the text column sits 12dp after the row padding.
            // Otherwise the thumbnail is 112dp wide, and 16:9 makes it 63dp tall.
            if (ch.thumb.isNotEmpty()) {
                Img(
                    ch.thumb,
                    Modifier
                        .width(112.dp)
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(6.dp)),
                )
            }
            Column(
                modifier = Modifier.padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Long titles stop at two lines and end in an ellipsis.
                Text(
                    text = ch.title,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Shows startMs, the same value a tap seeks to.
                Text(
                    text = durationMs(ch.startMs),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
