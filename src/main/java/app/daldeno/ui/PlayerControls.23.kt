package app.daldeno.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Whether sheet rows are drawn in the segmented style; off by default.
private val LocalSegmented: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

@Composable
private fun SheetRow(icon: ImageVector, label: String, value: String, onClick: () -> Unit) {
    // In segmented style the icon takes the accent tint only while the row is inactive. An active
    // row keeps the current content color.
    SheetLine(onClick) { active ->
        Icon(icon, null, tint = if (LocalSegmented.current && !active) getAccent() else LocalContentColor.current)
        // Weight 1f gives the label the leftover width, pushing the value to the end.
        Text(
            label, Modifier.weight(1f).padding(start = 20.dp),
            softWrap = false, maxLines = 1,
            style = MaterialTheme.typography.bodyLarge
        )
        // Capped at 170dp and ellipsized, so a long value cannot crowd out the label. It switches
        // to the surface color while active.
        Text(
            value,
            Modifier.padding(start = 12.dp).widthIn(max = 170.dp),
            color = if (active) MaterialTheme.colorScheme.surface
            else MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * A picker row. `trailing` is an optional secondary label rendered after the
 * title in the onSurfaceVariant tone. Empty by default, in which case it is
 * not shown.
 */
@Composable
private fun Pick(label: String, checked: Boolean, trailing: String = "", onClick: () -> Unit) {
    SheetLine(onClick) {
        // Fixed 40dp slot reserves the check mark's space even when unchecked, so labels of
        // checked and unchecked rows line up.
        Box(Modifier.width(40.dp)) { if (checked) Icon(Sym.check.fill, null) }
        Text(label, style = MaterialTheme.typography.bodyLarge)
        // An empty trailing adds nothing, not even its 10dp start padding.
        if (trailing.isNotEmpty()) {
            Text(
                trailing, Modifier.padding(start = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
