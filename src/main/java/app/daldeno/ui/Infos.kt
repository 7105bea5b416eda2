package app.daldeno.ui

import app.daldeno.engine.Details
import app.daldeno.engine.Sys
import app.daldeno.engine.YouTube

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

// In-memory cache of video details: at most KEEP entries, each fresh for 30 min.
// Concurrent requests for the same id share one fetch.
object Infos {
    private const val KEEP = 30
    private val done = LinkedHashMap<String, Pair<Long, Details>>()
    private val going = HashMap<String, Deferred<Details>>()

    /**
     * Only an active fetch is joined; a finished one starts anew.
     */
    private fun request(scope: CoroutineScope, id: String): Deferred<Details> = going[id]?.takeIf { it.isActive }
        ?: scope.async {
            try {
                YouTube.details(id).also {
                    // Remove first so a refetched id moves to the newest end.
                    done.remove(id); done[id] = Sys.nowMs() to it
                    // drop the oldest entries
                    while (done.size > KEEP) done.remove(done.keys.first())
                }
            } finally {
                // Runs on failure too, so the next call retries.
                going.remove(id)
            }
        }.also { going[id] = it }

    suspend fun get(scope: CoroutineScope, id: String): Details {
        // 30 * 60_000 = 1,800,000 ms; expired entries are dropped, then refetched.
        done[id]?.let { (at, d) -> if (Sys.nowMs() - at < 30 * 60_000) return d else done.remove(id) }
        return request(scope, id).await()
    }

    // Starts the details fetch in the background. Skips when a fresh entry is cached,
    // joins an in-flight request.
    fun prefetch(scope: CoroutineScope, id: String) {
        if (done[id]?.let { Sys.nowMs() - it.first < 30 * 60_000 } == true) return
        request(scope, id).invokeOnCompletion {}
    }
}
