/*
 * Builds a lazy-list row for channel-id-to-count entries, passing each count and the first top
 * entry's value to TopLine, with a remembered open-channel click.
 */
package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import app.daldeno.data.WatchStats

/**
 * top must be non-empty, because first() throws on an empty list.
 */
internal fun ChannelTopLineItem(
    items: List<Any?>,
    top: List<Any?>,
    app: AppState,
    st: State<WatchStats>
): @Composable LazyItemScope.(Int) -> Unit = { i ->
        val (id, n) = items[i] as Map.Entry<String, Long>
        val open = remember(app, id, st) { OpenChannelAction(app, id, st) }
        // Shows the channel name when known, otherwise the raw id
        TopLine(label = st.value.names[id] ?: id, n, (top.first() as Map.Entry<*, *>).value as Long, onClick = open)
}
