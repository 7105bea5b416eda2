/*
 * Click handler that stores channel id cid as the one being sorted.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState

class SortingAction(
    private val cid: String,
    private val sorting: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        sorting.value = cid
    }
}
