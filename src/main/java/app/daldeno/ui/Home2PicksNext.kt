/*
 * Animates the hero pager one page forward, and goes back to the first page after the last one.
 */
package app.daldeno.ui

import androidx.compose.foundation.pager.PagerState
import app.daldeno.engine.Video
import kotlinx.coroutines.CoroutineScope

// next hero (wraps around)
private class Home2PicksNext(
    private val pager: PagerState,
    private val heroes: List<Video>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Example: with three heroes on page 2, (2 + 1) % 3 gives page 0.
        val target = (pager.currentPage + 1) % heroes.size
        pager.animateScrollToPage(target)
    }
}
