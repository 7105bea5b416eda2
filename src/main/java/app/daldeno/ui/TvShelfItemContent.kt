/*
 * Renders one shelf card for a lazy list index. It sizes the card to CARD width, attaches the
 * optional focus requester to the card matching the first entry of firstItems, and gives it a
 * remembered focus callback.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import app.daldeno.engine.Video

class TvShelfItemContent(
    private val items: List<Video>,
    private val app: AppState,
    private val onFocus: Function1<Video, Unit>,
    private val first: FocusRequester?,
    private val firstItems: List<Video>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val v: Video = (items[index])
        // firstItems[0] is read only when first is non-null, so firstItems must then be non-empty.
        TvCard(
            v = v,
            app = app,
            // The shelf's first card receives the initial focus
            modifier = Modifier.width(CARD).let { if (first != null && v.id == firstItems[0].id) it.focusRequester(first) else it },
            emptyList(),
            remember(onFocus, v) {
                // Keyed on onFocus and v, so the callback is reused across recompositions and
                // rebuilt when either changes.
                TvShelfFocusAction(onFocus, v)
            })
    }
}
