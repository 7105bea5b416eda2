/*
 * Opens the menu by setting the shared flag; HideLearnedMenu resets it.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState

internal class ShowLearnedMenu(
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { menu.value = true }
}
