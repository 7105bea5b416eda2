/*
 * Serializable daily tallies whose counters and string-keyed maps all default to zero or empty, so
 * absent fields still decode.
 */
package app.daldeno.data

import kotlinx.serialization.Serializable

@Serializable
data class DayStats(
    val video: Long = 0,
    val music: Long = 0,
    val ch: Map<String, Long> = emptyMap(),
    val art: Map<String, Long> = emptyMap(),
    val n: Int = 0,
)
