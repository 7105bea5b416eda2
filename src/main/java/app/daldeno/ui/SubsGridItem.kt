/*
 * Draws one handle-to-Sub entry as a 64 dp wide tile with the avatar above a one-line name. invoke
 * needs a LazyItemScope receiver, and the index picks the entry to draw.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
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

class SubsGridItem(
    private val items: List<Map.Entry<String, Sub>>,
    private val app: AppState,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // i must be a valid index into items; each entry splits into its key and its Sub.
        val (handle, s) = items[i]
        // The action is rebuilt only when app, handle or Sub changes, so recomposition keeps the
        // same click action.
        val onClick = remember(app, handle, s) { SubClickAction(app, handle, s) }
        Column(
            Modifier.width(64.dp).tvClickable(
                onClick = onClick,
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // A 56 dp avatar leaves 4 dp on each side inside the 64 dp column.
            Avatar(s.thumb, 56)
            Text(
                s.name,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
