package app.daldeno.engine

// Warms the Sabr host; any failure is ignored.
internal suspend fun deviceWarmup(host: SabrHost) {
    // The result is discarded, so callers never learn whether warming succeeded.
    runCatching { host.warm() }
}
