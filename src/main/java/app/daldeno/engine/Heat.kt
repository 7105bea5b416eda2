package app.daldeno.engine

// Heatmap curve: 0..1 intensity points; spanMs is the furthest marker end
// (startMillis + durationMillis), peakMs the first decoration time, if any.
data class Heat(
    val points: List<Float> = emptyList(),
    val spanMs: Long = 0L,
    val peakMs: Long? = null,
)
