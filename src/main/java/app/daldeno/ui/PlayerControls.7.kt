package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.daldeno.rec.Learn

// Row of like, dislike, watch-later and share actions shown in fullscreen; nothing is shown without a video.
@Composable private fun FullscreenActions(state: AppState, onUserAction: () -> Unit) {
    val video = state.playback.video ?: return
    val lib by state.store.lib.state.collectAsState()
    val likes = lib.likes.any { it.id == video.id }
    val dislikes = video.id in lib.dislikes
    val saved = lib.wl.any { it.id == video.id }
    Row(
        modifier = Modifier.height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Each toggle's remember is keyed on its current flag, so the click lambda is rebuilt
        // whenever the flag changes and always writes the opposite of the state shown.
        Bar(
            if (likes) Sym.thumbUp.fill else Sym.thumbUp.outline,
            tr("Like"),
            onClick = remember(state, video, likes, onUserAction) {
                {
                    state.store.setInList("likes", video, !likes)
                    // The channel is nudged only when a like is being added, so removing a like
                    // leaves the channel weight unchanged.
                    if (!likes) Learn.nudgeChannel(state.store, video.channelId, video.author, 1.0)
                    onUserAction()
                }
            },
        )
        Bar(
            if (dislikes) Sym.thumbDown.fill else Sym.thumbDown.outline,
            tr("Dislike"),
            onClick = remember(state, video, dislikes, onUserAction) {
                {
                    state.store.setInList("dislikes", video, !dislikes)
                    // A dislike nudges by -1.5, which outweighs a like's +1.0, so a like then a
                    // dislike on one channel nets -0.5.
                    if (!dislikes) Learn.nudgeChannel(state.store, video.channelId, video.author, -1.5)
                    onUserAction()
                }
            },
        )
        Bar(
            if (saved) Sym.watchLater.fill else Sym.watchLater.outline,
            tr("Watch later"),
            onClick = remember(state, video, saved, onUserAction) {
                { state.store.setInList("wl", video, !saved); onUserAction() }
            },
        )
        Bar(
            Sym.share.outline,
            tr("Share"),
            onClick = remember(state, video) {
                { state.share(video.title, "https://youtu.be/${video.id}") }
            },
        )
    }
}
