/*
 * Moves the entry at index one place later in list key.
 */
package app.daldeno.ui

internal class MoveDownInListAction(
    private val app: AppState,
    private val key: String,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        app.store.movePlaylistItem(key, index, index + 1)
    }
}
