/*
 * A click handler that writes the stored suggestion into the text state and then passes it to
 * submitSearch, together with the keyboard controller, focus manager, scope, app state and the
 * suggestions and query states.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

internal class SearchFieldSubmit(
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
        // The text is updated first, so the field already holds the suggestion when the search is
        // submitted.
        setSearchText(text, suggestion)
        submitSearch(keyboard, focusManager, scope, app, suggestions, query, suggestion)
    }
}
