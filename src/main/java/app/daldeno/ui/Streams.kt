package app.daldeno.ui

import app.daldeno.engine.Stream
import app.daldeno.engine.Sys
import app.daldeno.engine.YouTube

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/** Resolved streams, kept warm so reopening a video doesn't resolve it again, plus the resolves in flight.
 *  Nothing here decides what to warm — callers do. */
object Streams {
    private val done = LinkedHashMap<String, Stream>()
    private val going = HashMap<String, Deferred<Stream>>()
    private const val KEEP = 12

    /**
     * expiresAt is compared in seconds, and a stream counts as fresh only with more than 900 s
     * left. For example, 1000 s left is usable, but 900 s is not.
     */
    private fun fresh(s: Stream) = s.expiresAt - Sys.nowMs() / 1000 > 900

    /** Usable cached stream, or null. Drops stale entries it touches. */
    private fun cached(id: String): Stream? {
        done[id]?.let { if (fresh(it)) return it else done.remove(id) }
        return null
    }

    internal fun keep(id: String, s: Stream) {
        // Removing first moves a re-kept id to the newest end, so eviction takes the least
        // recently kept.
        done.remove(id)
        done[id] = s
        // Bounded by count: the oldest entries go first.
        while (done.size > KEEP) done.remove(done.keys.first())
    }

    /** Begin resolving unless one is already underway; callers that need it await, others let it land. */
    private fun request(scope: CoroutineScope, id: String): Deferred<Stream> {
        // Only an active resolve is shared. A completed one is never reused here.
        going[id]?.takeIf { it.isActive }?.let { return it }
        val g = scope.async {
            // A failed resolve caches nothing and its entry is cleared, so the next request starts
            // over.
            try { YouTube.stream(id).also { keep(id, it) } }
            finally { going.remove(id) }
        }
        going[id] = g
        return g
    }

    /** The stream for [id], reusing a warm/in-flight resolve or starting one. */
    suspend fun get(scope: CoroutineScope, id: String): Stream = cached(id) ?: request(scope, id).await()

    /** Warm without awaiting; a no-op when ready. */
    fun prefetch(scope: CoroutineScope, id: String) {
        if (cached(id) != null) return
        request(scope, id).invokeOnCompletion {}
    }

    /** Drop [id]. */
    fun forget(id: String) { done.remove(id) }
    fun clear() = done.clear()
}
