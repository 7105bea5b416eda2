/*
 * Each click sets menu to false before acting on profile n.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.daldeno.rec.Profiles

// Profile menu entries: export always, rename and delete only for named profiles.
@Composable
internal fun ColumnScope.LearnedMenuContent(
    app: AppState,
    n: String,
    menu: MutableState<Boolean>,
    renaming: MutableState<String?>,
    deleting: MutableState<String?>
) {
    // Export saves Profiles.export's file name and bytes as JSON, and toasts only when the save
    // callback reports true.
    DropdownMenuItem(text = { Text(tr("Export")) }, onClick = {
        menu.value = false
        val (fname, bytes) = Profiles.export(app.store, n)
        app.platform.saveFile(fname, "application/json", bytes) { if (it) app.toast(tr("Saved")) }
    })
    // An empty n gets only the export entry.
    if (n.isNotEmpty()) {
        // Setting renaming to n only records which profile to rename; nothing is renamed here.
        DropdownMenuItem(text = { Text(tr("Rename")) }, onClick = {
            menu.value = false
            renaming.value = n
        })
        // Likewise, deleting only holds n; the deletion itself is not done in this function.
        DropdownMenuItem(text = { Text(tr("Delete")) }, onClick = {
            menu.value = false
            deleting.value = n
        })
    }
}
