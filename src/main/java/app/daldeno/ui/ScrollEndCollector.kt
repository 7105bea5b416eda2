/*
 * Collects an integer flow and launches onEnd in the given scope when a value comes within four of
 * the grid's total item count.
 */
package app.daldeno.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ScrollEndCollector(
    private val state: LazyGridState,
    private val scope: CoroutineScope,
    private val onEnd: suspend () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 items, any value of 16 or more fires, and each such emission launches a separate
        // onEnd.
        if (value >= (state.layoutInfo.totalItemsCount - 4))
            scope.launch { onEnd() }
    }
}
