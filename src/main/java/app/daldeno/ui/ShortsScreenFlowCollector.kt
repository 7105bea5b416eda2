package app.daldeno.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import app.daldeno.engine.Stream
import app.daldeno.engine.Sys
import app.daldeno.engine.Video
import app.daldeno.engine.YtError

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

private class ShortsScreenFlowCollector(
    private val list: SnapshotStateList<Video>,
    private val scope: CoroutineScope,
    private val player: SwitchPlayer,
    private val app: AppState,
    private val current: MutableState<Video?>,
    private val streams: SnapshotStateMap<String, Stream>,
    private val watchStart: MutableState<Long>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val fetching: HashMap<String, Deferred<Result<Stream>>>,
    private val pager: PagerState,
) : FlowCollector<Pair<Int, Video?>> {
    override suspend fun emit(value: Pair<Int, Video?>) {
        val (i, video) = value
        video ?: return
        // A repeated emission for the same clip would otherwise reload it and restart it from the
        // beginning.
        if (current.value?.id == video.id) return // already on this clip
        // Learn from the clip being left.
        current.value?.let { learnFrom(streams, player, app, watchStart, it) }
        current.value = video
        // Endless scroll: near the end, pull more.
        if (i >= list.size - 4) scope.launch { more(app, list, loading, error) }
        ahead(list, streams, fetching, scope, i)
        try {
            val stream = streamOf(streams, fetching, scope, video.id)
            // Fetching the stream suspends, so if the user has scrolled away in the meantime, the
            // stale clip is not loaded.
            if (current.value?.id != video.id) return
            watchStart.value = Sys.nowMs()
            // A Short loops, at the app's volume.
            player.load(
                stream,
                PlayOptions(
                    loop = true,
                    maxHeight = 720,
                    volume = app.store.settings.value.volume,
                    title = stream.title,
                    artist = stream.author,
                    artwork = video.thumb,
                ),
            )
            // Returning here means success never reaches the auto-advance below.
            return
        } catch (e: Exception) {
            if (e is CancellationException) {
                // Current is cleared only if this is still the current clip, so that coming back
                // to it later loads it again.
                if (current.value?.id == video.id) current.value = null
                throw e
            }
            // Say why the clip failed; a sign-in wall gets advice about the network instead.
            val msg = if ((e as? YtError)?.kind == YtError.Kind.LOGIN)
                tr(BOT_CHECK)
            else e.message ?: tr("This video can't be played")
            app.toast(msg)
            // A sign-in wall stops here; any other failure moves on to the next clip.
            if ((e as? YtError)?.kind == YtError.Kind.LOGIN) return
            delay(1200) // pause before moving on
        }
        // The auto-advance is skipped if the user already moved to another clip during the pause.
        if (current.value?.id == video.id) go(pager, list, scope, +1)
    }
}
