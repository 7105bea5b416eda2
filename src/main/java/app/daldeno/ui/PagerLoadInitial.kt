package app.daldeno.ui

import app.daldeno.engine.Item
import kotlinx.coroutines.CoroutineScope

internal class PagerLoadInitial(
    private val pager: Pager<Item>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Suspends the launching coroutine until pager.load() returns; exceptions propagate to it.
        pager.load()
    }
}
