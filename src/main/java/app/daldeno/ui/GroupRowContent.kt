/*
 * Draws one row of a lazy list of subscription groups: the group's name, a count of its subscribed
 * channels, a rename button and a delete icon. The row reads its group from items by index and
 * checks each channel id against the subs map in the library state. Its buttons only write the
 * group's name into the shared renaming or deleting state, so whatever reads those states decides
 * what happens next.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.daldeno.data.SubGroup

class GroupRowContent(
    private val items: List<SubGroup>,
    private val lib: State<LibraryState>,
    private val renaming: MutableState<String>,
    private val deleting: MutableState<String>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val g = this@GroupRowContent.items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    end = 4.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the name take all the leftover width, which pushes the count and
            // buttons to the end; long names are cut to one line with an ellipsis.
            Text(
                text = g.name,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1.0f),
            )
            // Counts only the group's channels that are still subscribed.
            Text(
                text = "{n} channels".tr().replace(
                    "{n}",
                    g.channels.count { lib.value.subs.containsKey(it) }.toString(),
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Keyed on g, so the handler is rebuilt only when this row shows a different group.
            TextButton(
                onClick = remember(g) { RenameSubAction(g, renaming) },
            ) {
                Text(text = "Rename".tr())
            }
            IconButton(
                onClick = remember(g) { DeleteSubAction(g, deleting) },
            ) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = null,
                )
            }
        }
    }
}
