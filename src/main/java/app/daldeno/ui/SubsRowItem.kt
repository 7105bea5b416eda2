/*
 * Draws one handle-to-Sub entry as a full-width row: a 40 dp avatar, then the name on one line.
 * invoke runs in a LazyItemScope and picks the entry by index. A tap runs the SubClickAction made
 * from the app state, handle and Sub.
 */
package app.daldeno.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.daldeno.data.Sub

class SubsRowItem(
    private val items: List<Map.Entry<String, Sub>>,
    private val app: AppState,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val (handle, s) = items[i]
        // Remembered per app, handle and Sub, so recompositions reuse one click action.
        val onClick = remember(app, handle, s) { SubClickAction(app, handle, s) }
        // clickable comes before padding in the chain, so taps on the padded margin also trigger
        // the action.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(s.thumb, 40)
            Text(
                s.name,
                Modifier.padding(start = 14.dp),
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
