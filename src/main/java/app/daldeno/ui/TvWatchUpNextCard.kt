package app.daldeno.ui

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Video

/** One card of the up-next row; tapping it plays that video. */
internal class TvWatchUpNextCard(
    private val video: Video,
    private val app: AppState,
    private val playback: Playback,
    private val upNext: List<Video>,
    private val nextFocus: FocusRequester,
    private val nextOpen: MutableState<Boolean>,
    private val shown: MutableState<Boolean>,
    private val poke: MutableIntState,
    private val want: MutableIntState,
) {
    /**
     * upNext[0] requires a non-empty list. The match is by id, so any card whose id equals the
     * first video's id also gets the focus requester.
     */
    @Composable
    operator fun invoke() {
        // Only the first card carries the focus requester, so focusing the row lands on it.
        TvCard(
            video, app,
            Modifier
                .width(200.dp)
                .then(if (video.id == upNext[0].id) Modifier.focusRequester(nextFocus)
                      else Modifier),
            onClick = remember(playback, app, video) {
                // The only remember keys are playback, app and video. The remembered action keeps
                // the nextOpen, shown, poke and want holders from the composition that created it.
                TvWatchPlayNextAction(video, playback, app, nextOpen, shown, poke, want)
            },
        )
    }
}
