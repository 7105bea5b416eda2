package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Draws one chip per index, each pairing a filter type with its title.
 */
private class FilterItem(
    private val items: List<Pair<Int, String>>,
    private val filter: MutableState<FilterState>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = this@FilterItem.items[index]
        val type = item.first
        val title = item.second
        // Reading filter.value here recomposes the chip when the filter changes, and only a
        // matching type shows selected.
        val selected = this@FilterItem.filter.value.type == type
        // The click handler is rebuilt only when the filter type changes.
        val onClick = remember(type) {
            filterClick(
                type = type,
                filter = this@FilterItem.filter
            )
        }
        Chip(
            selected = selected,
            onClick = onClick,
            label = tr(title)
        )
    }
}
