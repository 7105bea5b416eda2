/*
 * A click handler that passes its stored app state and suggestion to forgetSearch each time it is
 * invoked.
 */
package app.daldeno.ui

internal class SearchSuggestionForget(
    private val suggestion: String,
    private val app: AppState,
) : Function0<Unit> {
    override fun invoke() {
        forgetSearch(app, suggestion)
    }
}
