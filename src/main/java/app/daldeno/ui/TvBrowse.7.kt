package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import app.daldeno.data.Settings
import app.daldeno.engine.Sys
import app.daldeno.engine.Video
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private fun tvHomeFlag(state: MutableState<Boolean>) = state.value

private fun setTvHomeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun tvHomeLoading(state: MutableState<Boolean>) = state.value

private fun setTvHomeLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun tvHomeMessage(state: MutableState<String?>) = state.value

suspend fun tvHomeLoad(
    loading: MutableState<Boolean>,
    settings: State<Settings>,
    message: MutableState<String?>,
    app: AppState,
    noShorts: Boolean,
) {
        // Returns without doing anything while a load is running or when the home feed is turned
        // off in settings.
        if (tvHomeLoading(loading) || tvHomeSettings(settings).homeOff) return
        setTvHomeLoading(loading, true)
        setTvHomeMessage(message, null)
        try {
            // coroutineScope makes a failure of the main feed cancel the topic fetches and reach
            // the catch below.
            coroutineScope {
                val topics = listOf("Music", "Live", "Gaming")
                // Topic fetches start before the main feed so they run at the same time. A failed
                // topic becomes an empty list, so it cannot fail the whole load.
                val topicJobs = topics.map { topic ->
                    async {
                        topic to runCatching { app.rec.topic(topic, 28) }.getOrElse { emptyList() }
                    }
                }
                val base = if (!app.discover) app.rec.home(48) else app.rec.discover(48)
                // The caches are cleared only after the main feed has arrived, so a failed load
                // keeps the previous content.
                TvHomeCache.rec.clear()
                // Shorts are dropped here only when noShorts is set. Topic rows always drop them.
                TvHomeCache.rec.addAll(base.filterNot { noShorts && it.short })
                TvHomeCache.topics.clear()
                // Topic rows drop shorts and members-only videos, then rows left empty.
                TvHomeCache.topics.addAll(
                    topicJobs.map { it.await() }
                        .map { (topic, videos) -> topic to videos.filter { !it.short && !it.members } }
                        .filter { it.second.isNotEmpty() }
                )
                // Set only after both caches are filled.
                TvHomeCache.at = Sys.nowMs()
            }
        } catch (e: Exception) {
            setTvHomeMessage(message, e.message ?: tr("Something went wrong"))
        } finally { setTvHomeLoading(loading, false) }
}

private fun tvHomeVideos(state: MutableState<List<Video>>) = state.value

private fun openTopic(state: AppState, s: String) { state.go(Screen.Topic(s)) }

private fun openTopicRow(state: AppState, s: String) { state.go(Screen.Topic(s)) }

private fun tvHomeVideo(state: MutableState<Video?>) = state.value

private fun tvHomeSelectedVideo(state: MutableState<Video?>) = state.value

private fun launchTvHomeLoad(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    settings: State<Settings>,
    message: MutableState<String?>,
    app: AppState,
    noShorts: Boolean,
) {
    scope.launch {
        tvHomeLoad(loading, settings, message, app, noShorts)
    }
}

@Composable
private fun tvHomeShelfItem(
    list: List<Triple<String, List<Video>, () -> Unit>>,
    state: AppState,
    requester: FocusRequester?,
    state1: MutableState<Video?>,
    scope: LazyItemScope,
    index: Int,
) {
    val (title, videos, onMore) = list[index]
    // Only the first shelf takes the initial focus requester.
    val onVideoClick = remember { { video: Video -> setTvHomeVideo(state1, video) } }
    TvShelf(title, videos, state, requester = if (index == 0) requester else null, onVideoClick = onVideoClick, onMore = onMore)
}
