/*
 * Click handler that opens one fixed card through the app state each time it is invoked.
 */
package app.daldeno.ui

import app.daldeno.engine.MusicCard

internal class OpenCardAction(
    private val app: AppState,
    private val card: MusicCard,
) : () -> Unit {
    override fun invoke() {
        app.openCard(card)
    }
}
