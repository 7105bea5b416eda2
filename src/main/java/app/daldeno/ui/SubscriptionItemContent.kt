/*
 * Builds the item renderer for one subscribed channel in a lazy list, using the entry at the given
 * index of items. The row shows the avatar, name and group names. Tapping the row opens the
 * channel screen, one icon button narrows the sort to that channel, and the other calls
 * ManageSubsMenu.
 */
package app.daldeno.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.daldeno.data.Sub

/**
 * The index must lie within the captured items list.
 */
fun SubscriptionItemContent(
    items: List<Map.Entry<String, Sub>>,
    app: AppState,
    lib: androidx.compose.runtime.State<LibraryState>,
    sorting: MutableState<SortOrder>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val (cid, s) = items[index]
    Row(
        Modifier.fillMaxWidth().clickable {
            app.go(Screen.Channel(cid, s.name))
        }.padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(s.thumb, size = 40)
        Column(
            Modifier.padding(start = 14.dp).weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Falls back to the channel id when the stored name is empty.
            Text(s.name.ifEmpty { cid }, style = MaterialTheme.typography.bodyLarge,
                maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
            // Collects every group whose channels contain this cid and joins them with commas, so
            // groups A and B give "A, B".
            val groupNames = lib.value.groups.filter { cid in it.channels }.joinToString(", ") { it.name }
            // When no group matches, the string is empty and the second line is left out.
            if (groupNames.isNotEmpty()) {
                Text(groupNames,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
            }
        }
        // Keeps the other sort settings and replaces only the channel filter.
        IconButton(onClick = { sorting.value = sorting.value.copy(channel = cid) }) {
            Icon(Sym.Person.outline, contentDescription = "Videos")
        }
        IconButton(onClick = { ManageSubsMenu(app, cid, s) }) {
            Icon(Sym.MoreVert.outline, contentDescription = "More")
        }
    }
}
