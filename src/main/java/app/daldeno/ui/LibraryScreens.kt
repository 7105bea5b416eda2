package app.daldeno.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each slot lambda is a top-level val, created once, so callers pass the same instance on every
 * recomposition. The RowScope receiver matches the content slot of Material3 buttons.
 */
internal val importSubscriptionsLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Import subscriptions"))
}

/**
 * The LazyItemScope receiver lets this be passed straight as item content in a LazyColumn.
 */
internal val subscriptionFeedOffText: @Composable LazyItemScope.() -> Unit = {
    Text(tr("The subscription feed is off. Open a channel to see its videos."), Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

internal val manageSubscriptionsLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Manage subscriptions"))
}

internal val newGroupLabel: @Composable RowScope.() -> Unit = {
    Text(tr("New group"))
}

internal val renameLabel: @Composable RowScope.() -> Unit = { Text(tr("Rename")) }

/**
 * Icon-only controls keep a content description so accessibility services can announce them.
 */
internal val deleteIcon: @Composable () -> Unit = {
    Icon(Sym.Close.outline, tr("Delete"))
}

internal val divider: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(color = MaterialTheme.colorScheme.outline, modifier = Modifier.padding(vertical = 8.dp))
}

/**
 * The error color marks an action that removes every subscription.
 */
internal val unsubscribeAllLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Unsubscribe from all"), color = MaterialTheme.colorScheme.error)
}

internal val groupsIcon: @Composable () -> Unit = {
    Icon(Sym.LibraryAdd.outline, tr("Groups"))
}

internal val unsubscribeIcon: @Composable () -> Unit = {
    Icon(Sym.Close.outline, tr("Unsubscribe"))
}

internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Delete"), color = MaterialTheme.colorScheme.error)
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Cancel"))
}

internal val stayedSubscribedText: @Composable () -> Unit = {
    Text(tr("The channels stay subscribed."))
}

internal val unsubscribeAllConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Unsubscribe from all"), color = MaterialTheme.colorScheme.error)
}

internal val cancelConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Cancel"))
}

internal val historyStayText: @Composable () -> Unit = {
    Text(tr("Your history and playlists stay. You can import subscriptions again at any time."))
}

/**
 * Section headers for the library list, each used as a whole lazy-list item.
 */
internal val yourContentLabel: @Composable LazyItemScope.() -> Unit = { GroupLabel(tr("Your content")) }

internal val playlistsLabel: @Composable LazyItemScope.() -> Unit = { GroupLabel(tr("Playlists")) }

internal val yourDataLabel: @Composable LazyItemScope.() -> Unit = { GroupLabel(tr("Your data")) }

internal val clearLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Clear"))
}

internal val cancelClearLabel: @Composable RowScope.() -> Unit = { Text(tr("Cancel")) }

internal val clearWatchHistoryText: @Composable () -> Unit = {
    Text(tr("Clear all watch history?"))
}

internal val resumePointsText: @Composable () -> Unit = {
    Text(tr("Resume points are cleared too. This can't be undone."))
}

internal val emptyLabel: @Composable LazyItemScope.() -> Unit = {
    Empty(tr("Nothing here"))
}

internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Delete"))
}

internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = { Text(tr("Cancel")) }

internal val deletePlaylistText: @Composable () -> Unit = { Text(tr("Delete this playlist?")) }

internal val doneLabel: @Composable RowScope.() -> Unit = { Text(tr("Done")) }

internal val newGroupText: @Composable () -> Unit = { Text(tr("New group")) }

internal val addLabel: @Composable RowScope.() -> Unit = { Text(tr("Add")) }

internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Save"))
}

internal val cancelSaveLabel: @Composable RowScope.() -> Unit = { Text(tr("Cancel")) }

internal val nameText: @Composable () -> Unit = { Text(tr("Name")) }

internal val doneEditLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Done"))
}

internal val saveToPlaylistText: @Composable () -> Unit = { Text(tr("Save to playlist")) }

/**
 * The icon has a null description, so accessibility services skip it and read only the text. The
 * 6dp start padding spaces the text from the 18dp icon.
 */
internal val newPlaylistLabel: @Composable RowScope.() -> Unit = {
    Icon(Sym.Add.outline, null, Modifier.size(18.dp))
    Text(tr("New playlist"), Modifier.padding(start = 6.dp))
}
