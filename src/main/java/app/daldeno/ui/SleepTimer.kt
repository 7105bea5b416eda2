package app.daldeno.ui

import app.daldeno.engine.Sys
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun Playback.sleep(minutes: Int) {
    // Zero clears the timer and -1 waits for the end of the video. 30 gives now + 1_800_000 ms.
    setSleepAt(if (minutes > 0) Sys.nowMs() + minutes * 60_000L else minutes.coerceIn(-1, 0).toLong())
    sleepJob?.cancel()
    if (minutes <= 0) return
    sleepJob = scope.launch {
        delay(minutes * 60_000L)
        player.pause(); setSleepAt(0L)
        app.toast(tr("Sleep timer: paused"))
    }
}
