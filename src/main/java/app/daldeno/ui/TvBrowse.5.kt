package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Video

internal val CARD = 214.dp

val TV_EDGE = 40.dp

/**
 * Adds one card per video, keyed by its id, and a trailing "See all" tile when [onSeeAll] is set.
 */
private fun LazyListScope.addTvShelfItems(
    tracks: List<Video>, onSeeAll: (() -> Unit)?, state: AppState, onOpenTrack: ((Video) -> Unit)?,
    firstCardFocus: FocusRequester?,
) {
    // Compose throws if two keys match, so the list must not repeat a video id.
    items(tracks, key = { it.id }) { v ->
        TvVideoCard(v, state, { onOpenTrack?.invoke(v) ?: state.openVideo(v) }, firstCardFocus)
    }
    // Without a callback, the shelf ends at its last card.
    if (onSeeAll != null) {
        item { TvMoreTile(tr("See all"), CARD, onSeeAll) }
    }
}
