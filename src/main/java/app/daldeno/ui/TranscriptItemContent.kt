/*
 * Draws one transcript cue as a lazy-list row, with a timestamp badge on the left and the cue text
 * on the right, where matches of term are highlighted. The row whose original index equals cur
 * gets the secondaryContainer background and semibold text. Clicking the row seeks app.player to
 * the cue start and then plays.
 */
package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.daldeno.engine.Vtt

import kotlin.collections.IndexedValue

@Composable
private fun LazyItemScope.TranscriptItemContent(
    items: List<IndexedValue<Vtt.Line>>,
    cur: Int,
    scheme: ColorScheme,
    app: AppState,
    term: String,
    i: Int,
) {
    // Here i is the position in items, and index is the cue's own number. If items holds only cues
    // 3 and 7, then i = 1 gives index 7, so cur must be an original cue index.
    val (index, line) = items[i]
    val selected = index == cur
    // Unselected rows use the background colour at zero alpha. The rounded background stays in the
    // modifier chain but draws nothing.
    val bg = if (selected) scheme.secondaryContainer else scheme.background.copy(alpha = 0f)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .background(bg, RoundedCornerShape(10.dp))
            .tvClickable(RoundedCornerShape(10.dp)) {
                // Jump playback to the start of this cue
                app.player.seekTo(line.startMs)
                app.player.play()
            }
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 64dp column keeps timestamp badges the same width, so the cue text starts at
        // the same x on every row.
        Box(Modifier.width(64.dp), contentAlignment = Alignment.TopStart) {
            Text(
                durationMs(line.startMs),
                Modifier
                    .background(scheme.surfaceVariant, RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // weight(1f) gives the text all the width left after the badge column.
        Text(
            highlight(line.text, term),
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (selected) FontWeight.SemiBold else null,
        )
    }
}
