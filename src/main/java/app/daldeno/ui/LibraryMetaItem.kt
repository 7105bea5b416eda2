/*
 * Renders one library entry in a lazy list as a fixed-width clickable column. The Meta at the
 * given index is turned into a video, which supplies an optional thumbnail, a title and an author
 * line. Clicking plays that video.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.daldeno.data.Meta
import app.daldeno.engine.Video

class LibraryMetaItem(private val items: List<Meta>, private val app: AppState) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int
  ) {
    val meta: Meta = items.get(index)
    val v: Video = meta.video()
    // Keyed on app and v, so a recomposition with the same video reuses the same click object.
    val onClick: () -> Unit = remember(app, v) {
      PlayVideoAction(app, v)
    }
    Column(
      modifier = Modifier.width(196.dp).tvClickable(onClick = onClick),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // Reads the current settings on each composition. When hideThumbs is true, only the text
      // lines show.
      if (!app.store.settings.value.hideThumbs) {
        Thumb(v, app, Modifier.fillMaxWidth(), 16)
      }
      Text(
        text = v.title,
        modifier = Modifier.padding(top = 6.dp),
        style = MaterialTheme.typography.titleSmall,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis
      )
      // An empty author yields no second line rather than a blank one.
      if (v.author.length > 0) {
        Text(
          text = v.author,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis
        )
      }
    }
  }
}
