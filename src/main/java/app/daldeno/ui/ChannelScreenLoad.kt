/*
 * Suspends while the given item pager runs its load call.
 */
package app.daldeno.ui

import app.daldeno.engine.Item

internal suspend fun channelScreenLoad(pager: Pager<Item>) {
    pager.load()
}
