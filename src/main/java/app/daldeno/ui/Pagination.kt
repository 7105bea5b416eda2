/*
 * Suspends while the comment pager loads its next batch.
 */
package app.daldeno.ui

import app.daldeno.engine.Comment

internal suspend fun loadMoreComments(pager: Pager<Comment>) {
    pager.loadMore()
}
