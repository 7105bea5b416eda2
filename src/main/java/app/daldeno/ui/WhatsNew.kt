/*
 * Renders a release-notes dialog from a list of Remote.Notes, each with a version and its text
 * lines. WhatsNewDialog shows each release as a heading followed by NoteLines. NoteLines turns
 * dash-prefixed lines into indented bullets and runs every line through bold for inline emphasis.
 * Each way out of the dialog sets app.whatsNew to null.
 */
package app.daldeno.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Remote

/** Dialog listing release notes; shows a spinner while the list is still empty. */
@Composable
fun WhatsNewDialog(app: AppState, notes: List<Remote.Notes>) {
    AlertDialog(
        onDismissRequest = { app.whatsNew = null },
        confirmButton = {
            TextButton(onClick = { app.whatsNew = null }) {
                Text(L.ok)
            }
        },
        dismissButton = {
            TextButton(onClick = {
                app.platform.openExternal("https://daldeno.example/releases")
                app.whatsNew = null
            }) {
                Text(L.releasesPage)
            }
        },
        title = { Text(L.whatsNew) },
        text = {
            if (notes.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(Modifier.heightIn(max = 460.dp)) {
                    // Items are keyed by version, so versions must be unique: LazyColumn rejects
                    // duplicate keys.
                    items(
                        count = notes.size,
                        key = { notes[it].version },
                    ) { i ->
                        val release = notes[i]
                        // Making the entry focusable lets key navigation move through the list one
                        // release at a time.
                        Column(Modifier.fillMaxWidth().focusable().padding(bottom = 16.dp)) {
                            Text(
                                "${L.brand} ${release.version}",
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.padding(bottom = 6.dp),
                            )
                            NoteLines(release.lines)
                        }
                    }
                }
            }
        },
    )
}

/**
 * A line starting with "  - " is a nested bullet and one starting with "- " is a top-level bullet.
 * Any other line is plain text. For example, "  - fix" becomes "◦ fix" indented 28dp.
 */
@Composable
fun NoteLines(lines: List<String>) {
    Column {
        lines.forEach { raw ->
            val nested = raw.startsWith("  - ")
            val bullet = nested || raw.startsWith("- ")
            // The nested case is checked first because nested lines also count as bullets but need
            // four characters dropped, not two.
            val stripped = when {
                nested -> raw.drop(4)
                bullet -> raw.drop(2)
                else -> raw
            }
            val text = if (bullet) (if (nested) "◦ " else "• ") + stripped else stripped
            Text(
                bold(text),
                modifier = Modifier.padding(
                    start = (if (nested) 28 else if (bullet) 8 else 0).dp,
                    bottom = 6.dp,
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Bolds `**…**` spans. */
private fun bold(line: String) = buildAnnotatedString {
    // Splitting "a **b** c" gives ["a ", "b", " c"], and odd indices fall between markers, so "b"
    // is bold. With a lone marker, "x **y" bolds "y" to the end.
    line.split("**").forEachIndexed { i, part ->
        if (i % 2 == 1) withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(part) }
        else append(part)
    }
}
