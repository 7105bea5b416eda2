/*
 * Animates the pager to the page i that was fixed at construction, and suspends until the
 * animation ends.
 */
package app.daldeno.ui

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

// jump to slide i
private class Home2PicksScrollTo(
    private val pager: PagerState,
    private val i: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pager.animateScrollToPage(i)
    }
}
