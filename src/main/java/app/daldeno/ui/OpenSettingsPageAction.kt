/*
 * An action that opens the settings page for the given category's key.
 */
package app.daldeno.ui

internal class OpenSettingsPageAction(private val app: AppState, private val cat: Cat) : () -> Unit {
    override fun invoke() { app.go(Screen.SettingsPage(cat.key)) }
}
