/*
 * Animates the hero pager one page back, and goes to the last page when on the first one.
 */
package app.daldeno.ui

import androidx.compose.foundation.pager.PagerState
import app.daldeno.engine.Video
import kotlinx.coroutines.CoroutineScope

// previous hero (wraps around)
private class Home2PicksPrevious(
    private val pager: PagerState,
    private val heroes: List<Video>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Adding heroes.size keeps the left side non-negative, because Kotlin's % keeps that sign:
        // on page 0 of 3, (0 - 1 + 3) % 3 gives 2.
        val target = (pager.currentPage - 1 + heroes.size) % heroes.size
        pager.animateScrollToPage(target)
    }
}
