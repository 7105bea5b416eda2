/*
 * Builds a suspending coroutine-scope lambda that asks the pager to load more.
 */
package app.daldeno.ui

import app.daldeno.engine.Item
import kotlinx.coroutines.CoroutineScope

internal fun PagerLoadMore(
    pager: Pager<Item>,
): suspend CoroutineScope.() -> Unit = {
        pager.loadMore()
}
