/*
 * Builds a lazy-list item that casts items[i] to MonthSum and draws it with MonthCard, reading
 * st.value on each composition.
 */
package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.daldeno.data.WatchStats

internal fun MonthItem(
    items: List<Any?>,
    st: State<WatchStats>
): @Composable LazyItemScope.(Int) -> Unit = { i ->
        MonthCard(items[i] as MonthSum, st.value)
}
