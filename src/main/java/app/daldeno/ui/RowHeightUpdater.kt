/*
 * Size callback that stores the measured row height in rowH, raising zero heights to 1.
 */
package app.daldeno.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal class RowHeightUpdater(private val rowH: MutableState<Int>) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        rowH.value = size.height.coerceAtLeast(1)
    }
}
