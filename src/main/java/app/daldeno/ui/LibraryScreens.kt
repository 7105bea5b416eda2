/*
 * Builds the Library tab as one lazy list and holds top-level composable slot lambdas (labels,
 * icons and dialog texts) that are passed as content to items, buttons and dialogs. LibraryScreen
 * collects the library state, derives the recent row, the playlist order and the item counts on
 * each recomposition, and sends every card tap to app.go with a Screen value. Every visible string
 * passes through tr. Because the slots are vals of lambda type with a scope receiver, they fit
 * straight into parameters such as item(content = …) or a TextButton's content.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.daldeno.data.Meta

/**
 * The Library tab: your recent history as a row, your lists and downloads, your playlists (a new
 * one by name; each opens its page, where it is renamed or deleted) and your data.
 */
@Composable
fun LibraryScreen(app: AppState) {
    // collectAsState recomposes the screen on each new library value, so the sorted lists and
    // counts below are always rebuilt from the latest state.
    val lib by app.store.lib.state.collectAsState()
    val lists = lib.playlists.entries.sortedWith(PlaylistByUpdatedDescending())
    // Shows at most the first 20 history entries; a history of 5 shows all 5, and an empty one
    // hides the row entirely (see the check below).
    val recent = lib.hist.take(20)
    // Kept across recompositions; true shows the NameDialog at the end of this function, and the
    // dialog's dismiss callback sets it back to false.
    var naming by remember { mutableStateOf(false) }
    // The placeholder is replaced after translation, so a translation must keep "{n}" intact;
    // count(3) gives "3 videos" in English.
    fun count(n: Int) = tr("{n} videos").replace("{n}", n.toString())
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item(content = yourContentLabel)
        if (recent.isNotEmpty()) item {
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The key lambda casts each element to Meta and uses its id.
                items(recent.size, LibraryKeyWrapper({ (it as Meta).id }, recent), LibraryContentTypeWrapper(LibraryNoContentType, recent)) {
                    // LibraryMetaItem returns a function, which is called here with this item
                    // scope and the index.
                    LibraryMetaItem(recent, app)(this, it)
                }
            }
        }
        // The three counts are the sizes of hist, wl and likes. Watch later and liked videos open
        // the same Screen.Local route that playlists use, with fixed ids.
        item { CatCard(Sym.history, tr("History"), count(lib.hist.size)) { app.go(Screen.History) } }
        item { CatCard(Sym.watchLater, tr("Watch later"), count(lib.wl.size)) { app.go(Screen.Local("wl")) } }
        item { CatCard(Sym.thumbUp, tr("Liked videos"), count(lib.likes.size)) { app.go(Screen.Local("likes")) } }
        item { CatCard(Sym.download, tr("Downloads"), tr("Saved on this device")) { app.go(Screen.Downloads) } }
        item(content = playlistsLabel)
        item { TextButton({ naming = true }, Modifier.padding(horizontal = 8.dp), content = newPlaylistLabel) }
        // Keyed by the playlist's map key, which is unique, so rows keep their identity when the
        // update order reshuffles them.
        items(lists.size, key = { lists[it].key }) { i ->
            val (id, p) = lists[i]
            CatCard(Sym.playlistPlay, p.title, count(p.items.size)) { app.go(Screen.Local(id)) }
        }
        item(content = yourDataLabel)
        item { CatCard(Sym.trophy, tr("Watch time"), tr("Stats")) { app.go(Screen.Stats) } }
        item { CatCard(Sym.psychology, tr("What this profile has learned"), profileLabel(app.settings.profile)) { app.go(Screen.Learned) } }
    }
    // Drawn outside the LazyColumn so it overlays the list. It starts with an empty name, and
    // confirming creates the playlist with newPlaylist(name, null).
    if (naming) NameDialog(tr("New playlist"), "", { naming = false }) { app.store.newPlaylist(it, null) }
}

/** A section title of the library list. */
@Composable
fun GroupLabel(text: String) = Group(text)

/**
 * The RowScope receiver lets this lambda be passed directly as a button's content.
 */
internal val importSubscriptionsLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Import subscriptions"))
}

/**
 * The LazyItemScope receiver lets this be passed as item content. Its muted colour and small style
 * set it apart from the list's entries.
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
 * The translated contentDescription is what accessibility services read for this icon.
 */
internal val deleteIcon: @Composable () -> Unit = {
    Icon(Sym.Close.outline, tr("Delete"))
}

internal val divider: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(color = MaterialTheme.colorScheme.outline, modifier = Modifier.padding(vertical = 8.dp))
}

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

/**
 * The error colour marks this as the destructive confirm action.
 */
internal val unsubscribeAllConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Unsubscribe from all"), color = MaterialTheme.colorScheme.error)
}

internal val cancelConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Cancel"))
}

internal val historyStayText: @Composable () -> Unit = {
    Text(tr("Your history and playlists stay. You can import subscriptions again at any time."))
}

internal val yourContentLabel: @Composable LazyItemScope.() -> Unit = { GroupLabel(tr("Your content")) }

internal val playlistsLabel: @Composable LazyItemScope.() -> Unit = { GroupLabel(tr("Playlists")) }

internal val yourDataLabel: @Composable LazyItemScope.() -> Unit = { GroupLabel(tr("Your data")) }

internal val clearLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Clear"))
}

internal val cancelClearLabel: @Composable RowScope.() -> Unit = { Text(tr("Cancel")) }

/**
 * Shown together with the resume-points text below in the confirmation for clearing history.
 */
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
 * Forms the content of the New playlist TextButton in LibraryScreen: an 18 dp icon followed by
 * text padded 6 dp from it.
 */
internal val newPlaylistLabel: @Composable RowScope.() -> Unit = {
    Icon(Sym.Add.outline, null, Modifier.size(18.dp))
    Text(tr("New playlist"), Modifier.padding(start = 6.dp))
}
