/*
 * Lets the user sort, group and remove subscriptions held in the library store. A file-level state
 * holds the channel whose menu is open. ManageSubsMenu sets it from outside composition,
 * ManageSubsScreen draws SubMenu while it is set, and SubMenu clears it on close. Row helpers
 * write into remembered states for renaming, deleting and the sort order. A LaunchedEffect watches
 * the sort order's channel field and switches to the subscriptions feed narrowed to that channel.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.daldeno.data.Sub

/** The channel whose menu is open on the manage screen. */
private val menuFor = mutableStateOf<Pair<String, Sub>?>(null)

/** Opens the menu of subscription [cid]: its groups, unsubscribe, its channel. */
internal fun ManageSubsMenu(app: AppState, cid: String, s: Sub) {
    // The menu opens only while the channel is still subscribed, so a call for a channel no longer
    // in subs does nothing.
    if (cid in app.store.lib.value.subs) menuFor.value = cid to s
}

/**
 * Managing subscriptions: import, the groups (new, rename, delete), every channel sorted by name
 * or by date with its menu, and unsubscribing from all.
 */
@Composable
fun ManageSubsScreen(app: AppState) {
    val lib = app.store.lib.state.collectAsState()
    var byName by remember { mutableStateOf(true) }
    // Rows get this state through SubscriptionItemContent and set its channel field to ask for
    // that channel's feed.
    val sorting = remember { mutableStateOf(SortOrder()) }
    // An empty string means no group is being renamed or deleted; any other value opens the
    // matching dialog.
    val renaming = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf("") }
    var naming by remember { mutableStateOf(false) }
    var dropAll by remember { mutableStateOf(false) }
    // A channel's Videos button shows the feed narrowed to it.
    LaunchedEffect(sorting.value.channel) {
        // The order is reset first, so the channel is empty again; the effect then re-runs for the
        // empty key and returns at once. Only after that are the channel id saved as the feed's
        // group and the feed opened.
        val cid = sorting.value.channel
        if (cid.isEmpty()) return@LaunchedEffect
        sorting.value = SortOrder()
        app.store.settings.update { it.copy(subsGroup = cid) }
        app.go(Screen.Subs)
    }
    // The two chips pick between sorting by name and by date, and the list is sorted again on
    // every composition.
    val subs = lib.value.subs.entries.sortedWith(if (byName) SubsNameComparator<Any>() else SubsAtDescendingComparator<Any>())
    val groups = lib.value.groups
    val row = SubscriptionItemContent(subs, app, lib, sorting)
    val groupRow = GroupRowContent(groups, lib, renaming, deleting)
    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item { SectionTitle(tr("Manage subscriptions")) }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Chip(byName, { byName = true }, tr("By name"))
                Chip(!byName, { byName = false }, tr("Newest first"))
                TextButton({ importFile(app) }, content = importSubscriptionsLabel)
            }
        }
        item {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Groups"), Modifier.weight(1f))
                TextButton({ naming = true }, content = newGroupLabel)
            }
        }
        // Group keys get a "g:" prefix so they can't clash with the subscription keys in the same
        // LazyColumn.
        items(groups.size, key = { "g:" + groups[it].name }) { i -> groupRow.invoke(this, i) }
        item(content = divider)
        if (subs.isEmpty()) item(content = emptyLabel)
        items(subs.size, key = { subs[it].key }) { i -> row(this, i) }
        if (subs.isNotEmpty()) item { TextButton({ dropAll = true }, Modifier.padding(horizontal = 8.dp), content = unsubscribeAllLabel) }
    }
    if (naming) NameDialog(tr("New group"), "", { naming = false }) { app.store.newGroup(it) }
    // The rename is applied from the old name held in renaming, and the dialog's dismiss clears
    // it.
    if (renaming.value.isNotEmpty()) NameDialog(tr("Rename"), renaming.value, { renaming.value = "" }) {
        app.store.renameGroup(renaming.value, it)
    }
    if (deleting.value.isNotEmpty()) AlertDialog(
        onDismissRequest = { deleting.value = "" },
        confirmButton = { TextButton({ app.store.deleteGroup(deleting.value); deleting.value = "" }, content = deleteLabel) },
        dismissButton = { TextButton({ deleting.value = "" }, content = cancelLabel) },
        title = { Text(deleting.value) },
        text = stayedSubscribedText,
    )
    if (dropAll) AlertDialog(
        onDismissRequest = { dropAll = false },
        confirmButton = { TextButton({ app.store.unsubscribeAll(); dropAll = false }, content = unsubscribeAllConfirmLabel) },
        dismissButton = { TextButton({ dropAll = false }, content = cancelConfirmLabel) },
        text = historyStayText,
    )
    menuFor.value?.let { (cid, s) -> SubMenu(app, cid, s) }
}

/** A subscription's menu: the groups it is in, unsubscribe, open the channel. */
@Composable
private fun SubMenu(app: AppState, cid: String, s: Sub) {
    val lib by app.store.lib.state.collectAsState()
    // Clearing the shared state is all it takes to hide the menu, because the screen draws it only
    // while the state is set.
    val close = { menuFor.value = null }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(close, content = doneLabel) },
        dismissButton = {
            TextButton({ SubscribeAction(app, cid, s)(); close() }) { Text(tr("Unsubscribe")) }
        },
        title = { Text(s.name.ifEmpty { cid }) },
        text = {
            Column {
                // The menu closes first, then the channel opens.
                TextButton({ close(); SubsScreenChannelAction(app, cid, s)() }) { Text(tr("Open channel")) }
                Row(verticalAlignment = Alignment.CenterVertically) { groupsIcon(); Text(tr("Groups"), Modifier.padding(start = 8.dp)) }
                if (lib.groups.isEmpty()) Text(tr("No groups yet"))
                for (g in lib.groups) Row(verticalAlignment = Alignment.CenterVertically) {
                    // Checked means cid is in the group's channels. setInGroup receives the new
                    // checked value.
                    Checkbox(cid in g.channels, { on -> app.store.setInGroup(g.name, cid, on) })
                    Text(g.name)
                }
            }
        },
    )
}
