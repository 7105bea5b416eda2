/*
 * Click handler that marks a group for renaming by storing its name in the shared renaming state.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState
import app.daldeno.data.SubGroup

class RenameSubAction(
    private val group: SubGroup,
    private val renaming: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = group.name
    }
}
