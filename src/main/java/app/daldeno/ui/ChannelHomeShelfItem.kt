package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.daldeno.engine.Shelf

// Channel home shelves — one ShelfRow per shelf, with taps handed to openTab.
internal fun ChannelHomeShelfItem(
    items: List<Shelf>,
    app: AppState,
    openTab: (Any?) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
        // An index outside items throws instead of skipping the row, so i must stay below
        // items.size.
        ShelfRow(app, items[i], openTab)
}
