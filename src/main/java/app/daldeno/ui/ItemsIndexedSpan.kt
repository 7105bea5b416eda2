/*
 * Adapts a span function that also takes the item to the grid's span callback, which passes only
 * the span scope and index. The item is read from the held list at call time.
 */
package app.daldeno.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import app.daldeno.engine.Item

internal class ItemsIndexedSpan(
    private val span: LazyGridItemSpanScope.(Int, Item) -> GridItemSpan,
    private val items: List<Item>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span.invoke(scope, index, items[index])
}
