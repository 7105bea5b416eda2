/*
 * Scrolls once to the first list index of a requested section, then clears the request.
 */
package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

import java.util.HashMap

private suspend fun jumpToSection(
    starts: HashMap<String, Int>,
    jump: MutableState<String?>,
    q: MutableState<String>,
    list: LazyListState,
    navPx: Int,
) {
    val key = jump.value ?: return
    // While a search query is active the jump stays pending and nothing scrolls.
    if (q.value.isNotEmpty()) return
    withFrameNanos { } // wait one frame before scrolling
    // A key missing from starts skips the scroll, but the request is still cleared.
    starts[key]?.let { list.scrollToItem(it, -navPx) }
    jump.value = null
}
