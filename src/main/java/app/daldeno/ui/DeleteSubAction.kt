/*
 * Click handler that marks a group for deletion by storing its name in the shared deleting state.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState
import app.daldeno.data.SubGroup

class DeleteSubAction(
    private val group: SubGroup,
    private val deleting: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = group.name
    }
}
