package app.daldeno.rec

import app.daldeno.engine.Sys

private const val DECAY = 0.98
private const val CAP = 10.0

private const val SHORT_MAX = 180

/**
 * Milliseconds are truncated to whole seconds.
 */
internal fun now() = Sys.nowMs() / 1_000
