/*
 * Draws one entry of a lazy grid by looking up the item at the given index and picking a
 * composable from its type and the display flags. Videos go through an ordered chain of layout
 * checks, while channels and playlists always use row layouts. Every entry passes its id, index
 * and the seen set to arrive.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Channel
import app.daldeno.engine.Item
import app.daldeno.engine.Playlist
import app.daldeno.engine.Video
import java.util.HashSet

internal class ItemsIndexedContent(
    private val items: List<Item>,
    private val tv: Boolean,
    private val list: List<Item>,
    private val first: FocusRequester,
    private val seen: HashSet<Any?>,
    private val rows: Boolean,
    private val app: AppState,
    private val big: Boolean,
    private val bigThumb: Dp,
    private val hero: Boolean,
    private val look: Int,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        // On TV only, the entry whose id equals the id of list[0] gets the shared focus requester,
        // so that focus lands on it even if items is ordered differently; an empty list throws
        // here only when tv is true.
        Box((if (tv && item.id == list[0].id) Modifier.focusRequester(first) else Modifier)
            .arrive(item.id, index, seen), contentAlignment = Alignment.TopStart) {
            when (item) {
            is Video -> when {
                rows -> VideoRow(item, app, size = if (big) bigThumb else 168.dp,
                    large = big)
                tv -> TvCard(item, app, Modifier.fillMaxWidth().padding(bottom = 30.dp))
                hero && index == 0 -> HeroCard(item, app)
                look == 2 -> GlassCard(item, app)
                look == 1 || look == 3 -> GlassCard(item, app, wide = true)
                else -> VideoCard(item, app)
            }
            is Channel -> ChannelRow(item, app)
            is Playlist -> PlaylistRow(item, app)
        }
        }
    }
}
