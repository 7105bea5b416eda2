package app.daldeno.ui

import app.daldeno.engine.Sys
import kotlin.jvm.internal.Ref

fun Playback.onPlayerState(state: PlayerState, lastSave: Ref.LongRef) {
    val current = video ?: return
    // Drop states still reported for a previous video after a switch.
    if (state.videoId != current.id) return
    if (state.positionMs > watchedMs) watchedMs = state.positionMs
    // Prefetch once per video, in the last 20 s; a zero duration means unknown. For 180_000 ms,
    // this starts after 160_000.
    if (!prefetched && state.durationMs > 0 && state.positionMs > state.durationMs - 20_000 && !store.settings.value.calm) {
        prefetched = true
        next?.let { upNext ->
            // On a metered connection, prefetch the next video only for a queue or music.
            if (!app.platform.metered() || queue.isNotEmpty() || music) {
                Streams.prefetch(app.scope, upNext.id)
            }
        }
    }
    sponsorCheck(state)
    // A/B loop — at the B point jump back to A.
    if (abB > 0 && state.playing && state.positionMs >= abB) {
        player.seekTo(abA.coerceAtLeast(0))
    }
    val nowMs = Sys.nowMs()
    countTime(current, state.playing, nowMs)
    // Save the position at most every 5 s while playing.
    if (state.playing && nowMs - lastSave.element > 5000) {
        lastSave.element = nowMs
        store.savePosition(
            current.copy(lengthSec = current.lengthSec.takeIf { it > 0 } ?: (state.durationMs / 1000).toInt()),
            state.positionMs / 1000,
            state.durationMs / 1000,
        )
    }
    // Repeated ended states advance only once.
    if (state.ended && !endHandled) {
        endHandled = true
        onEnded()
    } else if (!state.ended) endHandled = false
}
