/*
 * Keeps a Sonic session alive with one worker coroutine that refreshes access on the IO
 * dispatcher. The worker runs only while signed in and while an activity, playback service or cast
 * service is attached. Between refreshes it waits up to 30 seconds, or less if a conflated recheck
 * signal arrives first. A child coroutine reports playback presence using a random generation id
 * and a rising sequence number. When the worker ends, it calls wake again unless a newer worker
 * has already replaced it.
 */
package app.daldeno.android

import android.app.Application
import android.os.SystemClock
import app.daldeno.ui.VideoPlayer
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps a Sonic session refreshed while a player, cast service or activity is in use,
 * reports playback presence, and returns to login once the session can no longer be kept.
 */
class SonicSessionMonitor(
    private val app: Application,
    private val platform: AndroidPlatform,
) {
    /**
     * SupervisorJob keeps a failing worker from cancelling the scope, and the Main dispatcher
     * keeps completion handling on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var playbackService = false
    private var castService = false
    /**
     * Because the channel is conflated, many wake calls made while the worker waits collapse into
     * a single early recheck.
     */
    private val recheck = Channel<Unit>(Channel.CONFLATED)
    private var worker: Job? = null

    fun playbackAttached(attached: Boolean) { playbackService = attached; wake() }
    fun castAttached(attached: Boolean) { castService = attached; wake() }

    private fun inUse(): Boolean = platform.activity != null || playbackService || castService

    /** Starts the session worker, or asks a running one to recheck right away. */
    fun wake() {
        worker?.let { existing ->
            if (existing.isActive) { recheck.trySend(Unit); return }
        }
        if (!SonicAccess.authenticated() || !inUse()) return
        // Drops any leftover signal so that the new worker's first wait is not cut short.
        recheck.tryReceive()
        val job = scope.launch {
        val presence = launch { reportPlayback() }
        try {
        var lastRefreshed = SystemClock.elapsedRealtime()
        while (SonicAccess.authenticated() && inUse()) {
            val horizon = try {
                val reachable = withContext(Dispatchers.IO) { SonicAccess.refresh(app) }
                if (reachable) lastRefreshed = SystemClock.elapsedRealtime()
                reachable
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Refresh errors are tolerated for two minutes after the last successful refresh.
                SystemClock.elapsedRealtime() - lastRefreshed < 120_000L
            }
            // The expiration is read as epoch seconds, and null or zero means there is no known
            // limit.
            val expiry = SonicAccess.expiration() ?: 0L
            val remaining = if (expiry > 0L) expiry * 1000L - System.currentTimeMillis()
                            else Long.MAX_VALUE
            if (!horizon || remaining <= 0L) { platform.returnToLogin(true); break }
            // For example, 12,000 ms remaining gives a 12-second wait, so the next pass sees the
            // expiry and sends the user back to login.
            val wait = min(30_000L, remaining)
            withTimeoutOrNull(wait) { recheck.receive() }
        }
        } finally { presence.cancel() }
        }
        worker = job
        job.invokeOnCompletion {
            // The restart runs only if this job is still the current worker.
            scope.launch { if (worker === job) { worker = null; wake() } }
        }
    }

    fun stop() { worker?.cancel(); worker = null }

    private suspend fun reportPlayback() {
        var token: String? = null
        val generation = UUID.randomUUID().toString().replace("-", "")
        var sequence = 0
        var lastPlaying = false; var lastAt = 0L
        try { while (true) {
            // Ends once signed out or nothing is in use; waits while no presence token exists yet.
            if (!SonicAccess.authenticated() || !inUse()) break
            val current = SonicAccess.presenceToken()
            if (current == null) { delay(1_000); continue }
            token = current
            val player: VideoPlayer = app.tube.state.casting.link ?: platform.androidPlayer
            val playing = player.state.value.playing
            val now = SystemClock.elapsedRealtime()
            // A send happens when playback starts, every 20 seconds while it plays, and once when
            // it stops.
            if ((playing && (!lastPlaying || now - lastAt >= 20_000)) ||
                (!playing && lastPlaying)) {
                // This is set before the send, so the finally block still reports a stop even if
                // this start was never delivered.
                if (playing) lastPlaying = true
                sequence += 1
                val event = sequence
                val delivered = withContext(Dispatchers.IO) {
                    runCatching { SonicPanel.presence(app, current, generation, event, playing) }.getOrDefault(false)
                }
                // After a failure, lastAt is left unchanged, so the same event is retried about 5
                // seconds later.
                if (!delivered) delay(4_000) else { lastAt = SystemClock.elapsedRealtime(); lastPlaying = playing }
            }
            delay(1_000)
        } } finally {
            val visible = token
            // NonCancellable lets the final stop event go out even though this coroutine is being
            // cancelled.
            if (lastPlaying && visible != null) withContext(NonCancellable + Dispatchers.IO) {
                runCatching {
                    sequence += 1
                    SonicPanel.presence(app, visible, generation, sequence, false)
                }
            }
        }
    }
}
