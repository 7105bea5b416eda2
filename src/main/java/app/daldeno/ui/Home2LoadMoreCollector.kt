package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// Calls onEnd once the emitted index is within three items of the end of the list
private class Home2LoadMoreCollector(
    private val list: LazyListState,
    private val scope: CoroutineScope,
    private val onEnd: suspend () -> Unit
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val last = list.layoutInfo.totalItemsCount
        // Fires within three of the end: with 20 items, index 17 triggers and index 16 does not.
        // onEnd runs in its own coroutine, so emit does not wait for it.
        if (value >= last - 3) scope.launch { onEnd() }
    }
}
