/*
 * Shared recommender constants and a clock in seconds.
 */
package app.daldeno.rec

import app.daldeno.engine.Sys

internal const val DECAY = 0.98
/**
 * Imported profile scores are clamped into -CAP..CAP.
 */
internal const val CAP = 10.0

internal const val SHORT_MAX = 180

internal fun now() = Sys.nowMs() / 1_000
