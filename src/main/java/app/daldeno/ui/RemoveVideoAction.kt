/*
 * Zero-argument action that removes one saved video by id through app.offline.
 */
package app.daldeno.ui

/** Remove a saved download. */
internal class RemoveVideoAction(
    private val app: AppState,
    private val s: SavedVideo,
) : () -> Unit {
    override fun invoke() { app.offline.remove(s.id) }
}
