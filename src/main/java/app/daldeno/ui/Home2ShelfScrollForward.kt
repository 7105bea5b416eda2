/*
 * Scrolls a lazy list forward toward its end by 900 pixels with animation, and suspends until the
 * scroll ends.
 */
package app.daldeno.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

private class Home2ShelfScrollForward(
    private val state: LazyListState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.animateScrollBy(900f)
    }
}
