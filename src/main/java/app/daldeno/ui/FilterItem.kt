/*
 * Builds the content lambda for each index of a lazy list of filter chips. Each index picks a
 * (type, title) pair from items, and the chip shows as selected when the shared filter's type
 * equals that pair's type.
 */
package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.daldeno.engine.SearchOptions

/**
 * The returned lambda reads items[index] directly, so an index outside items throws.
 */
internal fun FilterItem(
    items: List<Pair<Int, String>>,
    filter: MutableState<SearchOptions>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        val type = item.first
        val title = item.second
        val selected = filter.value.type == type
        // The click handler is rebuilt only when the filter type changes.
        val onClick = remember(type) {
            filterClick(
                type = type,
                filter = filter
            )
        }
        Chip(
            selected = selected,
            onClick = onClick,
            label = tr(title)
        )
}
