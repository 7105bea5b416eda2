package app.daldeno.ui

import app.daldeno.engine.Item
import kotlinx.coroutines.CoroutineScope

internal class PagerLoadMore(
    private val pager: Pager<Item>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Suspends until loadMore() returns; a failure propagates to the launching coroutine.
        pager.loadMore()
    }
}
