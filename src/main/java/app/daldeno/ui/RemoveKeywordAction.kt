/*
 * Removes k from the taste's kw through a copy, leaving other fields unchanged.
 */
package app.daldeno.ui

private class RemoveKeywordAction(
    private val app: AppState,
    private val k: String
) : () -> Unit {
    override fun invoke() { app.store.taste.update { it.copy(kw = it.kw-k) } }
}
