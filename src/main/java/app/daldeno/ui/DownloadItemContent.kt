/*
 * Draws one row of the running-downloads list: the video picked by index from items, its one-line
 * title beside a Cancel button, then a progress bar and a whole-number percentage. The bar and the
 * label read the same progress value, looked up by the video's id in app.offline.progress, and the
 * button sends that id to app.offline.cancel.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Video

/** Row of a running download: title, cancel button, progress bar and percentage. */
private class DownloadItemContent(
    private val items: List<Video>,
    private val app: AppState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller's item count must match this list.
        val v = items[index]
        Column(
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = 16.dp,
                vertical = 8.dp,
            ),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 gives the title the width the button leaves, clipping it to one line.
                Text(
                    text = v.title,
                    style = MaterialTheme.typography.titleSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1.0f)
                )
                TextButton(
                    onClick = {
                        app.offline.cancel(v.id)
                    },
                    content = {
                        Text(tr("Cancel"))
                    }
                )
            }
            // An id with no entry shows as 0. A fraction such as 0.437 becomes 43% below, since
            // toInt drops the decimals.
            val progressValue = app.offline.progress[v.id] ?: 0f
            LinearProgressIndicator(
                progress = {
                    progressValue
                },
                modifier = Modifier.fillMaxWidth()
            )
            Text(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                text = "${(progressValue * 100).toInt()}%",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
