/*
 * Draws one row of a profile list. It shows the label of the profile at index, then either an "In
 * use" tag when that profile matches currentProfile or a Use button that calls
 * appState.selectProfile, then a ⋮ menu. The menu neither renames nor deletes anything itself. It
 * writes the row's name into the shared renaming or deleting state, so code holding those states
 * can act on it.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ProfileRowContent(
    items: List<String>,
    index: Int,
    appState: AppState,
    currentProfile: String?,
    renaming: MutableState<String?>,
    deleting: MutableState<String?>,
) {
    // An index outside items throws IndexOutOfBoundsException.
    val name = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = profileLabel(name), modifier = Modifier.weight(1f), maxLines = 1)
        // A null currentProfile never matches, so every row then shows Use.
        if (name == currentProfile) {
            Text(
                text = tr("In use"),
                modifier = Modifier.padding(horizontal = 12.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        } else {
            TextButton(onClick = { appState.selectProfile(name) }) {
                Text(text = tr("Use"))
            }
        }
        // Per-profile options menu
        Box {
            // The menu's open flag is remembered per row, so each row's menu opens independently.
            var expanded by remember { mutableStateOf(false) }
            TextButton(onClick = { expanded = true }) {
                Text(text = "⋮")
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Each choice records this row's name in its state and closes the menu.
                DropdownMenuItem(text = { Text(text = tr("Rename")) }, onClick = {
                    renaming.value = name
                    expanded = false
                })
                DropdownMenuItem(text = { Text(text = tr("Delete")) }, onClick = {
                    deleting.value = name
                    expanded = false
                })
            }
        }
    }
}
