/*
 * Holds the fixed pieces of the settings screen as top-level composable lambdas: icons, button
 * labels, dialog titles and texts, field labels, notes and list items. Each val is initialized
 * once, so every use passes the same lambda instance instead of building a new one on each
 * composition. The receiver type says where each lambda fits. RowScope ones go in slots whose
 * content is laid out in a Row, LazyItemScope ones are emitted as lazy-list items, and plain ones
 * fit any other slot. No state is shared; each lambda reads only its text and the current
 * MaterialTheme.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The content description lets accessibility services announce the icon, unlike searchIcon below.
 */
internal val clearIcon: @Composable () -> Unit =
    { Icon(Sym.close.fill, tr("Clear")) }

internal val searchPlaceholder: @Composable () -> Unit =
    { Text(tr("Search settings...")) }

/**
 * A null contentDescription marks this icon as decorative, so accessibility services skip it.
 */
internal val searchIcon: @Composable () -> Unit =
    { Icon(Sym.search.outline, contentDescription = null) }

/**
 * The RowScope receiver lets this fill a slot whose content runs in a Row, as button content does.
 */
internal val signOutLabel: @Composable RowScope.() -> Unit =
    { Text("Sair da conta") }

/**
 * This is emitted as a lazy-list item. The negative letterSpacing of -0.6sp tightens the 26sp
 * ExtraBold title, and lineHeight 32sp leaves 6sp above the font size. The 16dp horizontal padding
 * matches profilesNote's, so both start at the same edge.
 */
internal val settingsHeader: @Composable LazyItemScope.() -> Unit =
    { Text(tr("Settings"), modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp), fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.6).sp, lineHeight = 32.sp) }

/**
 * The unit text is passed as it stands, with no call to tr.
 */
internal val megabytesSuffix: @Composable () -> Unit =
    { Text("MB") }

/**
 * Each note lambda hands its whole text to Note in a single string, so the sentences of one note
 * stay together.
 */
internal val codecNote: @Composable () -> Unit =
    { Note(tr("Automatic picks what this device decodes best. H.264 is the most compatible, VP9 and AV1 look better for the same data but need a newer device. A video without the codec plays in another.")) }

internal val lyricsNote: @Composable () -> Unit =
    { Note(tr("Lyrics are looked for first on YouTube Music (only the song's video id is sent), then on LRCLIB (lrclib.net), a free database of lyrics (the song's title and artist are sent). Only when you open the lyrics.")) }

internal val watchTimeNote: @Composable () -> Unit =
    { Note(tr("Watch time is counted on this device only and is never sent anywhere. Pausing watch history pauses it too.")) }

// One row per keyboard shortcut: keys on the left, what they do on the right.
internal val keyboardShortcuts: @Composable () -> Unit =
    { Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { listOf("Space / K" to tr("Play / pause"), "J / L" to tr("Back / forward 10 s"), "← / →" to tr("Back / forward 5 s"), "↑ / ↓" to tr("Volume"), "M" to tr("Mute"), "F" to tr("Full screen"), "C" to tr("Captions"), ", / ." to tr("Slower / faster"), "N / P" to tr("Next / previous video"), "0–9" to tr("Jump to 0–90%"), "F5" to tr("Refresh the page"), "F11" to tr("Full screen window"), "Esc" to tr("Back"), "Alt+← / Alt+→" to tr("Back / forward")).forEach { (keys, action) -> Row(modifier = Modifier.padding(vertical = 3.dp)) { Text(keys, modifier = Modifier.width(150.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium); Text(action, style = MaterialTheme.typography.bodyMedium) } } } }

/**
 * The region, export, clear-history, remove, sign-in, profile and start-over dialogs each get
 * their own Cancel lambda, even where the text is identical. Changing one does not change the
 * others.
 */
internal val regionSaveLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Save")) }

internal val regionCancelLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Cancel")) }

internal val regionTitle: @Composable () -> Unit =
    { Text(tr("Region")) }

internal val exportCancelLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Cancel")) }

internal val exportTitle: @Composable () -> Unit =
    { Text(tr("Export")) }

internal val clearHistoryConfirmLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Clear")) }

internal val clearHistoryCancelLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Cancel")) }

/**
 * Title and text are split into two lambdas so each can fill its own dialog slot.
 */
internal val clearHistoryTitle: @Composable () -> Unit =
    { Text(tr("Clear all watch history?")) }

internal val clearHistoryText: @Composable () -> Unit =
    { Text(tr("Resume points are cleared too. This can't be undone.")) }

/**
 * The onSurfaceVariant tint shows this icon in a muted colour instead of the default content
 * colour.
 */
internal val removeIcon: @Composable () -> Unit =
    { Icon(Sym.close.outline, contentDescription = tr("Remove"), tint = MaterialTheme.colorScheme.onSurfaceVariant) }

internal val removeConfirmLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Remove")) }

internal val removeCancelLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Cancel")) }

internal val removeText: @Composable () -> Unit =
    { Text(tr("Their library, history and settings on this device are deleted. What's on a DaldeNo server stays there.")) }

internal val signInCancelLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Cancel")) }

internal val serverLabel: @Composable () -> Unit =
    { Text(tr("DaldeNo server")) }

/**
 * The example host name is shown as a literal and is not passed through tr.
 */
internal val serverPlaceholder: @Composable () -> Unit =
    { Text("tube.example.com") }

internal val userNameLabel: @Composable () -> Unit =
    { Text(tr("User name")) }

internal val passwordLabel: @Composable () -> Unit =
    { Text(tr("Password")) }

internal val browserSignInLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Sign in with the browser")) }

/**
 * Section titles go through SectionTitle, while the header above sets its own type style.
 */
internal val profilesTitle: @Composable LazyItemScope.() -> Unit =
    { SectionTitle(tr("Profiles")) }

/**
 * bodySmall with onSurfaceVariant marks this as secondary text under the Profiles title. The 16dp
 * horizontal padding keeps it aligned with the header.
 */
internal val profilesNote: @Composable LazyItemScope.() -> Unit =
    { Text(tr("Separate tastes, such as one for documentaries and one for music. What you watch teaches only the profile in use; switch it from Home."), modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }

internal val useProfileLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Use")) }

/**
 * The size of 18dp draws the icon smaller than the 24dp default of a Material3 Icon.
 */
internal val profileMoreIcon: @Composable RowScope.() -> Unit =
    { Icon(Sym.moreVert.fill, contentDescription = tr("More"), modifier = Modifier.size(18.dp)) }

/**
 * The export, rename and delete labels have no receiver, so they fit slots that are not laid out
 * in a Row.
 */
internal val exportProfileLabel: @Composable () -> Unit =
    { Text(tr("Export")) }

internal val renameProfileLabel: @Composable () -> Unit =
    { Text(tr("Rename")) }

internal val deleteProfileLabel: @Composable () -> Unit =
    { Text(tr("Delete")) }

internal val newProfileLabel: @Composable RowScope.() -> Unit =
    { Text(tr("New profile")) }

internal val importProfileLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Import a profile")) }

internal val startOverButtonLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Start over")) }

internal val channelsTitle: @Composable LazyItemScope.() -> Unit =
    { SectionTitle(tr("Channels")) }

/**
 * Channels and topics use separate lambdas with the same Empty text, each emitted as its own
 * lazy-list item.
 */
internal val channelsEmpty: @Composable LazyItemScope.() -> Unit =
    { Empty(tr("Nothing yet")) }

internal val topicsTitle: @Composable LazyItemScope.() -> Unit =
    { SectionTitle(tr("Topics")) }

internal val topicsEmpty: @Composable LazyItemScope.() -> Unit =
    { Empty(tr("Nothing yet")) }

/**
 * There is no empty-state lambda for hidden channels, unlike channels and topics.
 */
internal val hiddenChannelsTitle: @Composable LazyItemScope.() -> Unit =
    { SectionTitle(tr("Channels you hid")) }

internal val showAgainLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Show again")) }

internal val deleteProfileConfirmLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Delete")) }

internal val deleteProfileCancelLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Cancel")) }

/**
 * This text sits in the delete-profile dialog, whose confirm and cancel labels are the two lambdas
 * above.
 */
internal val deleteProfileText: @Composable () -> Unit =
    { Text(tr("What it learned is forgotten. Your library stays.")) }

/**
 * The confirm label repeats startOverButtonLabel's text but is a separate instance, so the button
 * and its dialog can be changed apart.
 */
internal val startOverConfirmLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Start over")) }

internal val startOverCancelLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Cancel")) }

internal val startOverTitle: @Composable () -> Unit =
    { Text(tr("Forget everything DaldeNo learned?")) }

/**
 * Title and text together make up the start-over dialog's body.
 */
internal val startOverText: @Composable () -> Unit =
    { Text(tr("Your subscriptions, history and playlists stay.")) }

/**
 * The RowScope receiver fits this label into a button, like the other confirm labels.
 */
internal val forgetLabel: @Composable RowScope.() -> Unit =
    { Text(tr("Forget")) }
