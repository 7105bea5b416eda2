/*
 * Shows and edits what the recommender stored: profile names, channel and topic scores, and hidden
 * channels, read from the taste, settings and profile stores. Dialog state lives in remembered
 * states (renaming, deleting, the menu) that are handed to row and menu helpers, which set them.
 * The dialogs at the end read those states back and clear them. Deleting a profile or starting
 * over also clears the home screen and the recommender's cache after the store change.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.daldeno.rec.Learn
import app.daldeno.rec.Profiles

/**
 * What the recommender learned: the taste profiles (use, new, import, export, rename, delete), the
 * channel and topic scores (less of a channel, forget one), the hidden channels, and starting over.
 */
@Composable
fun LearnedScreen(app: AppState) {
    val t = app.store.taste.state.collectAsState()
    val settings by app.store.settings.state.collectAsState()
    val profiles by app.store.profiles.state.collectAsState()
    // The names are recomputed only when the current profile or the profile store changes. The
    // same list serves the duplicate check in the new-profile dialog.
    val names = remember(settings.profile, profiles) { Profiles.names(app.store) }
    // These hold the profile name being renamed or deleted and are null when no dialog is open.
    // They are passed as states, not values, so rows and the menu can open the dialogs.
    val renaming = remember { mutableStateOf<String?>(null) }
    val deleting = remember { mutableStateOf<String?>(null) }
    val menu = remember { mutableStateOf(false) }
    var naming by remember { mutableStateOf(false) }
    var startOver by remember { mutableStateOf(false) }
    // Channel and topic entries use the same comparator and are sorted again on every composition.
    val channels = t.value.ch.entries.sortedWith(LearnedScreenComparator<Any>())
    val topics = t.value.kw.entries.sortedWith(LearnedScreenComparator<Any>())
    val hidden = t.value.hiddenChannels
    // The topic row content is built once per composition over the sorted topics and then called
    // with each index below.
    val topicRow = LearnedScoreItem(topics, app)
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item(content = profilesTitle)
        item(content = profilesNote)
        items(names.size) { i -> ProfileRowContent(names, i, app, settings.profile, renaming, deleting) }
        item {
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton({ naming = true }, content = newProfileLabel)
                // A null result from the file picker is ignored.
                TextButton({ app.platform.openTextFile { text -> if (text != null) importProfile(app, text) } },
                    content = importProfileLabel)
                Box {
                    // The open and close lambdas are remembered on the menu state, so each
                    // recomposition reuses the same instances.
                    TextButton(remember(menu) { ShowLearnedMenu(menu) }, content = profileMoreIcon)
                    DropdownMenu(menu.value, remember(menu) { HideLearnedMenu(menu) }) {
                        LearnedMenuContent(app, settings.profile, menu, renaming, deleting)
                    }
                }
            }
        }
        item(content = channelsTitle)
        if (channels.isEmpty()) item(content = channelsEmpty)
        items(channels.size) { i -> ScoreItemContent(channels, i, app, t.value.names) }
        item(content = topicsTitle)
        if (topics.isEmpty()) item(content = topicsEmpty)
        items(topics.size) { i -> topicRow(this, i) }
        if (hidden.isNotEmpty()) {
            item(content = hiddenChannelsTitle)
            items(hidden.size) { i ->
                val cid = hidden[i]
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The raw channel id is shown when no name is stored for it.
                    Text(t.value.names[cid] ?: cid, Modifier.weight(1f))
                    // The forget action is remembered per app and channel id, so each row keeps
                    // one instance across recompositions.
                    TextButton(remember(app, cid) { ForgetChannelAction(app, cid) }, content = showAgainLabel)
                }
            }
        }
        item { TextButton({ startOver = true }, Modifier.padding(horizontal = 8.dp), content = startOverButtonLabel) }
    }
    // A new name that is already in the list is refused with a toast. Otherwise selectProfile is
    // called with it.
    if (naming) NameDialog(tr("New profile"), "", { naming = false }) { n ->
        if (n in names) app.toast(tr("That name is already used")) else app.selectProfile(n)
    }
    renaming.value?.let { old ->
        NameDialog(tr("Rename"), old, { renaming.value = null }) { n ->
            if (!Profiles.rename(app.store, old, n)) app.toast(tr("That name is already used"))
        }
    }
    deleting.value?.let { n ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = { TextButton({ deleting.value = null; Profiles.delete(app.store, n); clearHome(); app.rec.clearCache() },
                content = deleteProfileConfirmLabel) },
            dismissButton = { TextButton({ deleting.value = null }, content = deleteProfileCancelLabel) },
            title = { Text(profileLabel(n)) },
            text = deleteProfileText,
        )
    }
    if (startOver) AlertDialog(
        onDismissRequest = { startOver = false },
        confirmButton = { TextButton({ startOver = false; Learn.reset(app.store); clearHome(); app.rec.clearCache() },
            content = startOverConfirmLabel) },
        dismissButton = { TextButton({ startOver = false }, content = startOverCancelLabel) },
        title = startOverTitle,
        text = startOverText,
    )
}

/**
 * One learned score: the name, the score, a button for less of it ([onLess], when given) and one
 * that forgets it.
 */
@Composable
fun Score(name: String, score: Double, onLess: (() -> Unit)?, onRemove: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(name, Modifier.weight(1f), maxLines = 1)
        // The score shows one decimal, so 2.36 becomes "2.4". format uses the default locale, so
        // the separator can be a comma.
        Text("%.1f".format(score), Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        // The Less button appears only when onLess is given; the remove button always shows.
        if (onLess != null) TextButton(onLess) { Text(tr("Less")) }
        IconButton(onRemove, content = removeIcon)
    }
}

/** Forgets what was learned about channel [channelId]. */
internal fun AppState.removeChannelScore(channelId: String) = RemoveChannelAction(this, channelId)()
