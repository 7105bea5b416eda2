/*
 * Builds the content lambda for each index of a lazy list of search suggestions. Each index picks
 * a string from items and shows it in a full-width clickable row with a search icon. The row's
 * click handler comes from suggestionClick and is cached with remember. It is handed the text,
 * suggestions and query states along with the keyboard, focus manager, scope and app.
 */
package app.daldeno.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * keyboard may be null and is passed through unchanged. An index outside items throws from
 * items[index].
 */
internal fun SuggestionItem(
    items: List<String>,
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    scope: CoroutineScope,
    app: AppState,
    text: MutableState<String>,
    suggestions: MutableState<List<String>>,
    query: MutableState<String>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        // The click handler is rebuilt only when the suggestion or one of its dependencies changes.
        val onClick = remember(
            item,
            keyboard,
            focusManager,
            scope,
            app
        ) {
            // text, suggestions and query are not remember keys, so a cached handler keeps the
            // MutableState objects from the composition that built it.
            suggestionClick(
                suggestion = item,
                text = text,
                keyboard = keyboard,
                focusManager = focusManager,
                scope = scope,
                app = app,
                suggestions = suggestions,
                query = query
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = true,
                    onClickLabel = null,
                    role = null,
                    onClick = onClick
                )
                .padding(
                    horizontal = 20.dp,
                    vertical = 12.dp
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a null contentDescription the icon is decorative, and only the text describes
            // the row.
            Icon(
                imageVector = Sym.Search.outline,
                contentDescription = null
            )
            // The 16 dp start padding separates the text from the icon. The row's 20 dp horizontal
            // padding applies on both outer edges.
            Text(
                modifier = Modifier.padding(start = 16.dp),
                text = item
            )
        }
}
