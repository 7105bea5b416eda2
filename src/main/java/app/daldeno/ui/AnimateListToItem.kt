/*
 * Animates a lazy list to item i, leaving it navPx pixels below the list's top edge.
 */
package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun animateListToItem(list: LazyListState, i: Int, navPx: Int) =
    list.animateScrollToItem(i, -navPx)
