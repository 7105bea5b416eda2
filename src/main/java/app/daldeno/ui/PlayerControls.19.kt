package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.daldeno.engine.SponsorBlock

/** Pill in the bottom-end corner: offers to skip the current segment, or to undo a skip that just happened. */
@Composable
fun BoxScope.SponsorPill(app: AppState, paused: Boolean) {
    val playback = app.playback
    val justSkipped = playback.justSkipped
    // A just-made skip wins over a pending one, so the pill offers Undo first. With neither,
    // nothing is drawn.
    val seg = justSkipped ?: playback.skippable ?: return
    val label = (SponsorBlock.cat(seg.category)?.label ?: "Sponsor").tr()
    Row(Modifier.align(Alignment.BottomEnd)
            .padding(end = 12.dp, bottom = if (paused) 76.dp else 16.dp)
            .clip(RoundedCornerShape(18.dp)).background(Color(0xD91F1F1F))
            .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(18.dp))
            .clickable(onClick = { if (justSkipped != null) playback.undoSkip() else playback.skipSegment() })
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(Color(SponsorBlock.color(seg.category)), CircleShape))
        Spacer(Modifier.width(8.dp))
        // The template is translated with {n} still in it, and only then is the already-translated
        // label put in its place.
        val txt = if (justSkipped != null) "{n} skipped".tr().replace("{n}", label)
                  else if (seg.category == "poi_highlight") "Jump to the highlight".tr()
                  else "Skip {n}".tr().replace("{n}", label)
        Text(txt, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        if (justSkipped != null) Text("   " + "Undo".tr(), color = Color(0xFF3EA6FF), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        else Icon(Sym.skipNext.fill, null, Modifier.padding(start = 4.dp).size(18.dp), tint = Color.White)
    }
}

/** Smooth heat curve spread across [s], closed down to the bottom edge so it can be filled.
 *  Each segment is a cubic whose control points sit at the horizontal midpoint. */
private fun heatPath(pts: List<Float>, s: Size): Path {
    // pts must not be empty, because y(0) reads pts[0].
    val n = pts.size
    // coerceAtLeast(1) keeps a single point from dividing by zero, so it lands at x = 0. For width
    // 300 and 4 points, x runs 0, 100, 200, 300.
    fun x(i: Int): Float = s.width * i / (n - 1).coerceAtLeast(1)
    // Values are floored at 0.04 and scaled to 92% of the height, so the curve never touches either edge.
    fun y(i: Int): Float = s.height * (1f - maxOf(0.04f, pts[i]) * 0.92f)
    val p = Path()
    p.moveTo(0f, s.height)
    // The flat lead-in and lead-out close the fill region down to the bottom corners.
    p.lineTo(0f, y(0)); p.lineTo(x(0), y(0))
    for (i in 1 until n) { val mx = (x(i - 1) + x(i)) / 2
        // Both control points share the end points' heights, so each span stays between its
        // neighbours' heights and never overshoots them.
        p.cubicTo(mx, y(i - 1), mx, y(i), x(i), y(i)) }
    p.lineTo(s.width, y(n - 1)); p.lineTo(s.width, s.height)
    p.close()
    return p
}
