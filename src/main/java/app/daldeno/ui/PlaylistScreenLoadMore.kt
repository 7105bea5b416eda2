/*
 * Suspends until the given item pager's loadMore call returns.
 */
package app.daldeno.ui

import app.daldeno.engine.Item

internal suspend fun playlistScreenLoadMore(pager: Pager<Item>) {
    pager.loadMore()
}
