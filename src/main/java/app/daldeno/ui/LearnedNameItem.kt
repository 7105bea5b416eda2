/*
 * Returns the item content for a lazy list: each index selects a key from items, shows its display
 * name from the model's names map (or the key itself), and offers a button that removes that key
 * from the app's names and saves.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Item content that shows one learned name, falling back to the raw key, with a remove button. */
fun LearnedNameItem(items: List<String>, app: AppState,
    t: State<LearnedScreenModel>
): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val entryKey = items[index]
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            // A key with no entry in names is shown as it is, so "abc" with no mapping displays
            // "abc"; weight 1f gives the text the row's leftover width.
            Text(t.value.names[entryKey] ?: entryKey, Modifier.weight(1f))
            // The click lambda is remembered per app and key, so it is rebuilt only when either
            // changes.
            TextButton(
                onClick = remember(app, entryKey) {
                    {
                        // minus yields a map without the key, which is then assigned back rather
                        // than edited in place.
                        app.names = app.names.minus(entryKey)
                        // save runs after the reassignment, so it sees names without the removed
                        // key.
                        app.save()
                    }
                },
                content = { Text("Remove") }
            )
        }
    }
