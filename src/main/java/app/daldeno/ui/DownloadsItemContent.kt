/*
 * Builds the per-index content lambda for a lazy list of saved videos. The item at each index must
 * be a SavedVideo, because the cast throws for anything else. The remove and export actions are
 * remembered per app and video, so recompositions reuse the same action objects. Below the row,
 * the metadata line skips an empty audio name and a missing caption: a 720-pixel video with
 * neither shows just "720p · " and its size text.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One row of the downloads list: the video with its menu, then a line with its
// height, audio, caption and size.
internal fun DownloadsItemContent(
    items: List<Any?>,
    app: AppState,
    note: MutableState<String>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val saved = items[index] as SavedVideo
        val removeDownload = remember(app, saved) { RemoveVideoAction(app, saved) }
        val saveOneFile = if (app.platform.canPickFolder) {
            // This entry exists only when the host can pick a folder. Otherwise it is null,
            // listOfNotNull drops it, and the menu holds just the remove entry.
            tr("Save as one file") to remember(app, saved) { ExportVideoAction(app, saved, note) }
        } else null
        VideoRow(
            video = saved.asVideo(),
            app = app,
            menu = listOfNotNull(tr("Remove download") to removeDownload, saveOneFile),
        )
        val meta = listOfNotNull(
            "${saved.video.height}p",
            saved.audioName.ifEmpty { null },
            saved.caption?.name,
            sizeText(saved.size)
        ).joinToString(" · ")
        Text(meta, Modifier.padding(start = 16.dp, bottom = 6.dp), MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
