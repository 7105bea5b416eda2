/*
 * Shows history entry i as a video row with one menu action that removes its id from history.
 */
package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.daldeno.data.Meta

@Composable
internal fun LazyItemScope.HistoryItem(items: List<Meta>, i: Int, app: AppState){
    val m = items[i]
    VideoRow(m.video(), app, menu = listOf(tr("Remove from history") to { app.store.removeFromHistory(m.id) }))
}
