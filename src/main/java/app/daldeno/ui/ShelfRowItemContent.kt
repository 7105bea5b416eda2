/*
 * Builds each lazy-row entry by passing the Item at index, with app and the whole videos list, to
 * Tile.
 */
package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.daldeno.engine.Item

internal class ShelfRowItemContent(
    private val items: List<Item>,
    private val app: AppState,
    private val videos: List<Item>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        Tile(app, item, videos)
    }
}
