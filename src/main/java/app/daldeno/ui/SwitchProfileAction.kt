/*
 * Switches the store to profile name, then calls app.rec.clearCache and clearHome, in that order.
 */
package app.daldeno.ui

import app.daldeno.rec.Profiles

private class SwitchProfileAction(
    private val app: AppState,
    private val name: String
) : () -> Unit {
    override fun invoke() { Profiles.switch(app.store, name); app.rec.clearCache(); clearHome() }
}
