/*
 * Suspends while the given post pager runs its load call.
 */
package app.daldeno.ui

import app.daldeno.engine.Post

internal suspend fun channelPostsLoad(pager: Pager<Post>) {
    pager.load()
}
