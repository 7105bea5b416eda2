/*
 * Finds the first heatmap marker list among a NEXT response's mutations and turns it into a Heat
 * of intensities clamped to 0..1, plus the furthest marker end and an optional peak time.
 */
@file:JvmName("HeatKt")

package app.daldeno.engine

import kotlinx.serialization.json.JsonElement

/** From a raw NEXT response; empty Heat when no heatmap marker list qualifies. */
fun heatOf(next: JsonElement?): Heat {
    val mutations = next.at("frameworkUpdates.entityBatchUpdate.mutations").arr
    for (m in mutations) {
        val ml = m.at("payload.macroMarkersListEntity.markersList")
        if (ml == null || ml.at("markerType").str != "MARKER_TYPE_HEATMAP") continue
        var end = 0L
        // Only the first 400 markers are read; end keeps the largest start plus duration, so start
        // 9000 with duration 1000 gives 10000.
        val points = ml.at("markers").arr.take(400).map {
            val start = it.at("startMillis").long ?: 0L
            val dur = it.at("durationMillis").long ?: 0L
            end = maxOf(end, start + dur)
            (it.at("intensityScoreNormalized").str?.toFloatOrNull() ?: 0f).coerceIn(0f, 1f)
        }
        val peak = ml.at("markersDecoration.timedMarkerDecorations.0.decorationTimeMillis").long
        // A list with fewer than 10 points or no positive span is skipped, so a later mutation can
        // still qualify.
        if (points.size >= 10 && end > 0) return Heat(points, end, peak)
    }
    return Heat()
}
