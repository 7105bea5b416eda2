package app.daldeno.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

private class SyncedLyricsMeasurePolicy(
    private val at: Int,
    private val tops: FloatArray,
    private val rows: List<Row>,
    private val gapPx: Float,
    private val scroll: List<Animatable<Float, AnimationVector1D>>,
    private val user: Animatable<Float, AnimationVector1D>,
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Measure each line once and cache 'tops'. Lines wrap to the column's max width.
        val cs = Constraints(maxWidth = constraints.maxWidth)
        val placeables = measurables.map { it.measure(cs) }
        var y = 0f
        // tops and scroll need at least one entry per measurable, or indexing throws.
        for (i in placeables.indices) {
            tops[i] = y
            // Rows flagged gap get 40% of gapPx; other lines and lines beyond rows get the full
            // gap. For example, gapPx 20 gives 8 px instead of 20.
            y += placeables[i].height + if (i < rows.size && rows[i].gap) gapPx * .4f else gapPx
        }
        // Unbounded height falls back to 1200 px, so the anchor and culling still have a limit.
        val h = if (constraints.hasBoundedHeight) constraints.maxHeight else 1200
        // the active line's anchor as a percentage of the height; scroll and user offsets
        // are read here, inside the layout.
        val anchor = h * at.coerceIn(10, 80) / 100f
        return layout(constraints.maxWidth, h) {
            for (i in placeables.indices) {
                val lineY = tops[i] + anchor - scroll[i].value + user.value
                // Cull off-screen lines, with an 80px margin on either side.
                if (lineY + placeables[i].height > -80f && lineY < h + 80f)
                    placeables[i].placeRelative(0, lineY.toInt())
            }
        }
    }
}
