/*
 * Draws one chapter card for a lazy list: the index picks the chapter from items, and a tap moves
 * app.player to that chapter's start and then calls after. Each card is 160 dp wide with rounded
 * corners. The thumbnail appears only when its string is non-empty and is kept at 16:9. Below it,
 * the title is cut to two lines with an ellipsis, and the start offset is formatted by durationMs.
 */
package app.daldeno.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.daldeno.engine.Chapter

internal fun ChapterCardsItem(
    items: List<Chapter>,
    app: AppState,
    after: () -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        // index must lie within items, or this lookup throws.
        val chapter = items[index]
        // Tapping a card seeks the player to the chapter start
        Column(Modifier.width(160.dp).clip(RoundedCornerShape(8.dp)).clickable {
            // after is called only once seekTo has returned.
            app.player.seekTo(chapter.startMs); after()
        }) {
            if (chapter.thumb.isNotEmpty()) Img(chapter.thumb, Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)))
            Text(chapter.title, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(durationMs(chapter.startMs), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
}
