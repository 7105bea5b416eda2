package app.daldeno.engine

import kotlinx.coroutines.delay
import kotlin.random.Random

// One shared cooldown window for all callers: a throttle seen by one request
// holds back every other request until the window reopens.
object Backoff {
    private const val MAX_HOLD_MS = 6_000L
    private const val RETRIES = 2

    /**
     * Time in Sys.nowMs() units; 0 leaves the window open. Volatile so every thread sees the
     * latest window.
     */
    @Volatile private var coolUntil = 0L

    /** Wait until the shared window reopens (if it is shut), at most [MAX_HOLD_MS]. */
    suspend fun cool() {
        val waitMs = coolUntil - Sys.nowMs()
        // Capped so a caller never sleeps longer than MAX_HOLD_MS, however far the window was
        // pushed.
        if (waitMs > 0) delay(minOf(waitMs, MAX_HOLD_MS))
    }

    /** Shut the window for a randomised 1-2 s (first retry) or 3-6 s (later retries), to everyone. */
    private suspend fun pause(attempt: Int) {
        val base = if (attempt == 0) 1_000L else 3_000L
        // nextLong(base) stays below base, so attempt 0 waits 1000–1999 ms and later attempts
        // 3000–5999 ms.
        val wait = base + Random.nextLong(base)
        // maxOf keeps a longer window another caller already set, so a shorter pause never reopens
        // it early.
        coolUntil = maxOf(coolUntil, Sys.nowMs() + wait)
        delay(wait)
    }

    /** Run [block], re-running after each randomised backoff on 429/503 (<= 2 re-runs). */
    suspend fun <T> retry(block: suspend () -> T): T {
        var attempt = 0
        while (true) {
            cool()
            try {
                return block()
            } catch (e: HttpError) {
                // Non-busy errors are rethrown at once; a busy one is rethrown on the third call.
                if (!busy(e.code) || attempt == RETRIES) throw e
            }
            pause(attempt)
            attempt++
        }
    }

    /** Status-aware variant for (status, body) results, where a busy status comes back as a value, not an error. */
    suspend fun <T> retryStatus(block: suspend () -> Pair<Int, T>): Pair<Int, T> {
        var attempt = 0
        while (true) {
            cool()
            val out = block()
            if (!busy(out.first) || attempt == RETRIES) return out
            pause(attempt)
            attempt++
        }
    }

    fun busy(code: Int) = code == 429 || code == 503
}
