package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Marks that code composed below is a line inside a segmented SheetGroup
// block, so SheetLine draws the segmented look instead of its own.
private val LocalSegmented = compositionLocalOf { false }

// A small label that introduces a group of rows inside sheet content.
// Segmented or compact layouts use SectionLabel; otherwise a muted
// labelMedium text is shown.
@Composable
private fun SheetHeader(text: String) {
    if (LocalSegmented.current || LocalCompact.current) {
        SectionLabel(text, Modifier.padding(start = 0.dp))
    } else {
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(start = 20.dp, top = 10.dp, bottom = 2.dp),
        )
    }
}

// Non-touch or TV platforms compose the lines as they are; touch devices
// get one rounded, full-width column whose lines are marked as segmented.
@Composable
private fun SheetGroup(state: AppState, content: @Composable () -> Unit) {
    // Returning early leaves LocalSegmented false, so lines keep their outline look.
    if (!state.platform.touch || state.platform.tv) {
        content()
        return
    }
    // The 2dp gaps separate lines, and the 24dp clip rounds only the outer corners of the block.
    Column(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp)),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Only content inside this block sees true; lines composed elsewhere keep the default
        // false and use the outline style.
        CompositionLocalProvider(LocalSegmented provides true) { content() }
    }
}

// One focusable line: while focused its content color switches to the
// surface color; inside segmented blocks the focused line is a solid
// primary panel, elsewhere it gets an outline.
@Composable
private fun SheetLine(
    onClick: () -> Unit,
    content: @Composable RowScope.(Boolean) -> Unit,
) {
    // Remembered so the same source survives recomposition and is shared with clickable; a new one
    // each time would drop the focus state.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val scheme = MaterialTheme.colorScheme
    val seg = LocalSegmented.current
    val contentColor = when {
        focused -> scheme.surface
        else -> LocalContentColor.current
    }
    // Provided around the Row so text and icons in the content follow the focus color, which
    // contrasts with the primary panel.
    CompositionLocalProvider(LocalContentColor provides contentColor) {
        Row(
            modifier = when {
                // Clip comes before background so the primary panel gets the rounded corners.
                seg && focused -> Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(scheme.primary)
                // Segmented lines that are not focused draw neither a border nor a background.
                seg -> Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                else -> Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .border(2.dp, if (focused) scheme.primary else Color.Transparent, RoundedCornerShape(10.dp))
            }.clickable(interactionSource = interaction, indication = null, onClick = onClick),
            content = { content(focused) },
        )
    }
}
