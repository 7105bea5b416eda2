package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

// Loads the next page once the emitted index comes within three items of the list's end.
internal class MoreAtEndCollector<T>(
    private val state: LazyListState,
    private val pager: Pager<T>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 20 items, any emitted index of 17 or more calls loadMore, once per emission.
        if (value >= state.layoutInfo.totalItemsCount - 3) pager.loadMore()
    }
}
