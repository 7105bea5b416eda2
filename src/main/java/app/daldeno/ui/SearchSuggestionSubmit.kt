/*
 * The click handler for search history rows: it writes the suggestion into the text state, then
 * calls submitSearch with the keyboard controller, focus manager, scope, app, suggestions and
 * query states. Its body matches SearchFieldSubmit.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

internal class SearchSuggestionSubmit(
    private val suggestion: String,
    private val text: MutableState<String>,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val app: AppState,
    private val suggestions: MutableState<List<String>>,
    private val query: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Setting the text before submitting keeps the field in step with the searched suggestion.
        setSearchText(text, suggestion)
        submitSearch(keyboard, focusManager, scope, app, suggestions, query, suggestion)
    }
}
