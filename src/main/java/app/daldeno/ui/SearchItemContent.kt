/*
 * Returns a lazy-list item lambda that looks up the string at the given index and draws one row
 * for it: a history icon, the text cut to one line, and a trailing icon button. A tap on the row
 * builds a SearchSuggestionSubmit that carries the shared text, suggestions and query states. The
 * button builds a SearchSuggestionForget for the same string.
 */
package app.daldeno.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** One row of search history: tapping it searches again, the button forgets it. */
fun SearchItemContent(
    items: List<String>,
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    scope: CoroutineScope,
    app: AppState,
    text: MutableState<String>,
    suggestions: MutableState<List<String>>,
    query: MutableState<String>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val suggestion = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(suggestion, keyboard, focusManager, scope, app) {
                    // The remember keys leave out text, suggestions and query, so the handler is
                    // rebuilt only when the suggestion, keyboard, focus manager, scope or app
                    // changes.
                    SearchSuggestionSubmit(
                        suggestion, text, keyboard, focusManager, scope, app, suggestions, query,
                    )
                })
                .padding(start = 20.dp, end = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so it has no content description.
            Icon(
                imageVector = Sym.history.outline,
                contentDescription = null,
            )
            // weight(1f) lets the text fill the space between the icon and the button, and long
            // entries end in an ellipsis on a single line.
            Text(
                text = suggestion,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp, top = 12.dp, bottom = 12.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The handler is keyed on app and suggestion, so each row keeps one forget handler
            // until either of them changes.
            IconButton(
                onClick = remember(app, suggestion) { SearchSuggestionForget(suggestion, app) },
                content = SearchScreenSingletons.iconContent,
            )
        }
}
