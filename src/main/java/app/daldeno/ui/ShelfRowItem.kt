/*
 * Draws the entry at one list position as a fixed-width video card: thumbnail, bold title and a
 * detail line, with a click that hands the video to app.open. An instance holds the list, card
 * width, app state and calm flag, and is invoked once per position from a lazy list's item slot.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Video

class ShelfRowItem(private val items: List<Any>, private val cardW: Dp, private val app: AppState, private val calm: Boolean) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every position that is rendered must hold a Video; any other type makes this cast throw
        // ClassCastException.
        val v = items[i] as Video
        // Clip and click use the same 20dp rounded shape, so the clickable area has the same
        // rounded corners as the visible card.
        Column(
            Modifier.width(cardW).clip(RoundedCornerShape(20.dp)).tvClickable(RoundedCornerShape(20.dp)) { app.open(v) },
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Thumb(v, app, Modifier.fillMaxWidth(), 20)
            Text(titleOf(v, app), fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 8.dp))
            Text(details(v, app, calm), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 2.dp, bottom = 10.dp))
        }
    }
}
