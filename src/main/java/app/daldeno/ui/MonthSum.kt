/*
 * Immutable monthly summary of video and music totals, counts, and top name-value pairs.
 */
package app.daldeno.ui

import kotlin.Pair

class MonthSum(
    val month: String, val video: Long, val music: Long, val started: Int, val days: Int,
    val topChannels: List<Pair<String, Long>>, val topArtists: List<Pair<String, Long>>,
)
