package app.daldeno.engine

import kotlinx.coroutines.delay

// Waits dwellMs, then warms the Sabr host and prepares a fixed video id.
// Clears the YouTube.warming flag however it ends, cancellation included.
internal suspend fun prewarm(dwellMs: Long, host: SabrHost) {
    try {
        // A zero or negative dwell skips the wait entirely.
        if (dwellMs > 0) delay(dwellMs)
        // A failing warm() propagates; a failing prepare() is ignored.
        if (Sabr.available) {
            // Reached only after the dwell, so cancelling during the delay skips warming.
            host.warm()
            runCatching { Sabr.prepare("jNQXAC9IVRw") }
        }
    } finally {
        YouTube.warming = false
    }
}
