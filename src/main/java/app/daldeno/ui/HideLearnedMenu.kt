/*
 * Closes the menu by setting the shared Boolean state to false.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState

internal class HideLearnedMenu(
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { menu.value = false }
}
