/*
 * Builds a suspending coroutine-scope lambda that runs the pager's initial load.
 */
package app.daldeno.ui

import app.daldeno.engine.Item
import kotlinx.coroutines.CoroutineScope

internal fun PagerLoadInitial(
    pager: Pager<Item>,
): suspend CoroutineScope.() -> Unit = {
        pager.load()
}
