/*
 * Renders the subscription entry at an index as a channel bubble. The entry's key is the channel
 * id and its value supplies the name and avatar; the click action is remembered per app, id and
 * subscription.
 */
package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.daldeno.data.Sub

class TvSubsItemContent(
    private val items: List<Map.Entry<String, Sub>>,
    private val app: AppState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val e: Map.Entry<String, Sub> = items[index]
        val cid: String = e.key
        val sub: Sub = e.value
        TvChannelBubble(name = sub.name, avatarUrl = sub.thumb, onClick = remember(app, cid, sub) {
            TvSubsChannelAction(app, cid, sub)
        })
    }
}
