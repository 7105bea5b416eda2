/*
 * Limits viewing to a parent-chosen set of channels, with an optional daily watch-time budget and
 * a numeric PIN to lift the limit. All kids-mode state lives in store.settings. setKids writes it,
 * while kidsAllow and kidsTimeUp read it together with today's entry in store.stats.
 * KidsSetupDialog collects channels, limit and PIN and calls setKids(true, ...). KidsLock compares
 * the typed PIN and calls setKids(false), and both screens collect the stores so they redraw when
 * settings or stats change.
 */
package app.daldeno.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Sys

/** Whether channel [channelId] may play; kids mode only lets whitelisted channels through. */
fun AppState.kidsAllow(channelId: String): Boolean {
    // Reads the current settings value, so the answer always follows the latest setKids call.
    val s = store.settings.value
    // With kids mode on and an empty channel list, every channel is refused.
    return !s.kids || channelId in s.kidsChannels
}

/** True when today's kids watch-time budget is used up. */
fun AppState.kidsTimeUp(): Boolean {
    val s = store.settings.value
    // A limit of zero or less means no budget, which is the value the setup dialog's "No limit"
    // chip stores.
    if (!s.kids || s.kidsMinutes <= 0) return false
    // No stats entry for today yet counts as nothing used.
    val used = store.stats.value.days[Sys.today()] ?: return false
    // Video and music time are added and compared in seconds. A 60-minute limit is 3600, so 2000 s
    // of video plus 1700 s of music (3700) already counts as used up.
    return used.video + used.music >= s.kidsMinutes * 60L
}

/**
 * Message text meant for when kidsTimeUp returns true.
 */
const val KIDS_TIME_UP = "That's all for today: the watch time for kids mode is used up."

/**
 * Turn kids mode on or off. Switching on hides music, Shorts and comments;
 * switching off restores the choices saved before.
 */
fun AppState.setKids(on: Boolean, pin: String = "", channels: List<String> = emptyList(), minutes: Int = 0) {
    // Flags and the saved copy of the old choices are written in one update, so they never
    // disagree.
    store.settings.update { s ->
        if (on) {
            // setKids stores the PIN, channels and minutes as given without checking them.
            // KidsSetupDialog only enables its button once a channel is picked and the PIN is
            // confirmed.
            s.copy(
                kids = true,
                kidsPin = pin,
                kidsChannels = channels,
                kidsMinutes = minutes,
                // Remember what was where before, so switching back restores it
                kidsSaved = listOf(s.hideMusicTab, s.hideShorts, s.hideComments),
                hideMusicTab = true,
                hideShorts = true,
                hideComments = true,
            )
        } else {
            // The index order is fixed by the on branch: 0 is the music tab, 1 is Shorts and 2 is
            // comments.
            val saved = s.kidsSaved
            // Missing entries, such as an empty list when the mode was not on, fall back to the
            // current value, so switching off twice changes nothing. kidsChannels and kidsMinutes
            // are not cleared here and stay in the settings.
            s.copy(
                kids = false,
                kidsPin = "",
                kidsSaved = emptyList(),
                hideMusicTab = saved.getOrElse(0) { s.hideMusicTab },
                hideShorts = saved.getOrElse(1) { s.hideShorts },
                hideComments = saved.getOrElse(2) { s.hideComments },
            )
        }
    }
    // Nothing outside the whitelist may keep playing once the mode switches on
    if (on) playback.video?.channelId?.let { if (it !in channels) playback.close() }
}

// ─── Screens ────────────────────────────────────────────────────────

/** Shown instead of a channel that is not whitelisted in kids mode. */
@Composable
fun KidsBlocked(app: AppState) {
    // The only way out offered is the start page through app.go.
    FeedOff(tr("Not in kids mode"),
        tr("This channel isn't one of the channels picked for kids mode.")) {
        Button(onClick = { app.go(Screen.Home) }) { Text(tr("Start page")) }
    }
}

/** Shown while kids mode is on: today's watch time and the PIN field to turn it off. */
@Composable
fun KidsLock(app: AppState) {
    // Collecting settings and stats as state makes the screen redraw as today's time grows or the
    // mode switches off.
    val s by app.store.settings.state.collectAsState()
    val u by app.store.stats.state.collectAsState()
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // Stored time is in seconds and integer division rounds down, so 150 s shows as 2 minutes;
    // with no entry for today it shows 0.
    val used = u.days[Sys.today()]?.let { (it.video + it.music) / 60 } ?: 0L

    // With a limit the text shows used time against the limit; without one it shows only the used
    // time, formatted by minutesText.
    FeedOff(tr("Kids mode is on"),
        tr("Only the {n} chosen channels can be watched.").replace("{n}", s.kidsChannels.size.toString()) + "\n" +
            if (s.kidsMinutes > 0)
                tr("Today: {t} of {m} minutes").replace("{t}", used.toString()).replace("{m}", s.kidsMinutes.toString())
            else
                tr("Today: {t}").replace("{t}", minutesText(used))) {
        // Input is reduced to digits, at most 8 of them, and any edit clears the wrong-PIN flag.
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it.filter(Char::isDigit).take(8); wrong = false },
            label = { Text(tr("Parent PIN")) },
            isError = wrong,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            supportingText = if (wrong) { { Text(tr("Wrong PIN.")) } } else null,
        )
        // Enabled from four digits on. A mismatch marks the field wrong and empties it, and a
        // match calls setKids(false), which restores the hidden tabs and clears the PIN.
        Button(
            onClick = {
                if (pin == s.kidsPin) app.setKids(false) else { wrong = true; pin = "" }
            },
            modifier = Modifier.padding(top = 12.dp),
            enabled = pin.length >= 4,
        ) { Text(tr("Turn off kids mode")) }
    }
}

/** Picks the channels a child may watch, the daily budget and the PIN that locks everything again. */
@Composable
fun KidsSetupDialog(app: AppState, close: () -> Unit) {
    val lib by app.store.lib.state.collectAsState()
    // The sorted list is rebuilt only when lib.subs changes, and sorting on the lowercased name
    // makes the order ignore case.
    val channels = remember(lib.subs) {
        lib.subs.entries.sortedBy { it.value.name.lowercase() }
    }
    // Holds channel ids, the keys of lib.subs, which are what setKids stores and kidsAllow checks.
    var picked by remember { mutableStateOf(setOf<String>()) }
    var minutes by remember { mutableStateOf(60) }
    var pin by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    // Turn on stays disabled until at least one channel is picked and both PIN fields hold the
    // same four to eight digits.
    val ok = picked.isNotEmpty() && pin.length >= 4 && pin == again

    AlertDialog(
        onDismissRequest = close,
        icon = { Icon(Icons.Default.Lock, contentDescription = null) },
        title = { Text(tr("Kids mode")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(tr("Only videos from the channels you pick can be watched. Music, Shorts and comments are hidden, and Settings needs the PIN."),
                    style = MaterialTheme.typography.bodySmall)

                Text(tr("Channels"), style = MaterialTheme.typography.titleSmall)
                if (channels.isEmpty()) {
                    // Whitelisting needs something to whitelist
                    Text(tr("Subscribe to the channels first, then pick them here."),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error)
                } else {
                    // The height cap keeps a long subscription list scrolling inside the dialog
                    // instead of pushing the other fields away.
                    LazyColumn(Modifier.heightIn(max = 220.dp)) {
                        // Rows are keyed by channel id, so each row keeps its identity if the
                        // sorted order changes.
                        items(channels, key = { it.key }) { (id, sub) ->
                            val on = id in picked
                            // Tapping anywhere on the row toggles the same id as the checkbox,
                            // adding it to or removing it from the picked set.
                            Row(
                                Modifier.fillMaxWidth()
                                    .clickable { picked = if (on) picked - id else picked + id }
                                    .padding(vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Checkbox(on, { picked = if (on) picked - id else picked + id })
                                // The avatar and its spacing are left out when the subscription
                                // has no thumbnail.
                                if (sub.thumb.isNotEmpty()) {
                                    Avatar(sub.thumb, 28)
                                    Spacer(Modifier.width(8.dp))
                                }
                                // A subscription with an empty name is listed by its id.
                                Text(sub.name.ifEmpty { id }, maxLines = 1,
                                    style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }

                Text(tr("Daily limit"), style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Option 0 is stored as no limit, matching kidsTimeUp, which ignores values of
                    // zero or less; the preselected option is 60.
                    for (option in listOf(0, 30, 60, 90, 120)) {
                        FilterChip(selected = minutes == option, onClick = { minutes = option },
                            label = { Text(if (option == 0) tr("No limit") else minutesText(option)) })
                    }
                }

                OutlinedTextField(
                    value = pin, onValueChange = { pin = it.filter(Char::isDigit).take(8) },
                    label = { Text(tr("PIN for locking again")) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                // The error state appears only once something is typed, so an untouched repeat
                // field is not flagged.
                OutlinedTextField(
                    value = again, onValueChange = { again = it.filter(Char::isDigit).take(8) },
                    label = { Text(tr("Repeat PIN")) },
                    isError = again.isNotEmpty() && again != pin,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    app.setKids(true, pin, picked.toList(), minutes)
                    close()
                    app.go(Screen.Home)
                },
                enabled = ok,
            ) { Text(tr("Turn on")) }
        },
        dismissButton = { TextButton(onClick = close) { Text(tr("Cancel")) } },
    )
}
