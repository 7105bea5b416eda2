/*
 * Casting UI built on the shared app.casting state: a button that opens the picker, the picker
 * dialog, and a black cover for the local player while a device is playing. CastButton calls
 * casting.open() and shows connecting or link progress through its icon. CastDialog reads the
 * device list and scanning flag from casting.caster. It calls scan, connect or stop on them and
 * closes itself by clearing casting.picking. CastingView takes only a device and shows its name,
 * with no casting state of its own.
 */
package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun CastButton(
    app: AppState,
    color: Color = Color.White,
    size: Int = 24,
    onClick: () -> Unit = {},
) {
    val casting = app.casting
    // The setting hides the button only while there is no link, so an active cast keeps it visible
    // even when hideCastButton is true.
    if (app.store.settings.value.hideCastButton && casting.link == null) return
    // A platform airplay composable replaces the cast button entirely, drawn at 48dp. The early
    // return means the caster and tv checks below never apply on such a platform.
    app.platform.airplay?.let {
        it(Modifier.size(48.dp))
        return
    }
    // No button is shown without a caster or on a TV platform, even when the settings would allow
    // it.
    if (app.platform.caster == null || app.platform.tv) return
    // casting.open() runs before the caller's onClick, so the caller sees the casting state after
    // it has been opened.
    IconButton(onClick = { casting.open(); onClick() }) {
        // A non-null connecting swaps the icon for a 20dp spinner. Otherwise the icon is filled
        // when a link exists and outlined when there is none.
        if (casting.connecting != null) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = color,
                strokeWidth = 2.dp,
            )
        } else Icon(
            if (casting.link != null) Sym.cast.fill else Sym.cast.outline,
            tr("Cast"),
            Modifier.size(size.dp),
            tint = color,
        )
    }
}

@Composable
fun CastDialog(app: AppState) {
    val casting = app.casting
    // Without a caster the dialog renders nothing at all, even if casting.picking is still set.
    val caster = casting.caster ?: return
    // Both flows are collected as state, so the list and spinner recompose as the scan adds
    // devices or finishes.
    val devices by caster.devices.collectAsState()
    val scanning by caster.scanning.collectAsState()
    AlertDialog(
        onDismissRequest = { casting.picking = false },
        confirmButton = {
            if (casting.link != null) {
                // Stopping also clears picking, so ending a cast closes the dialog in the same
                // tap.
                TextButton(onClick = {
                    casting.stop()
                    casting.picking = false
                }) { Text(tr("Stop casting")) }
            } else {
                // Disabled while scanning, so this button cannot start a second scan on top of one
                // already running.
                TextButton(onClick = { caster.scan() }, enabled = !scanning) {
                    Text(tr("Scan again"))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { casting.picking = false }) {
                Text(tr("Cancel"))
            }
        },
        title = { Text(tr("Cast to TV")) },
        text = {
            Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                // The header appears only while linked and names the linked device, which may also
                // appear as a row below.
                casting.link?.let { link ->
                    Text(
                        tr("Playing on {d}").replace("{d}", link.device.name),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
                // Tapping any row calls casting.connect(d), including the row already linked. The
                // row click leaves picking unchanged, so the dialog stays open.
                devices.forEach { d ->
                    val current = casting.link?.device?.id == d.id
                    // current compares device ids, and a null link makes it false for every row.
                    // The filled, primary-tinted icon therefore marks at most the linked device.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { casting.connect(d) }
                            .padding(horizontal = 4.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            if (current) Sym.cast.fill else Sym.cast.outline,
                            null,
                            Modifier.size(24.dp),
                            tint =
                                if (current) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                        )
                        // weight(1f) gives the text column the width left after the icon, which
                        // lets the one-line ellipsis take effect on long names.
                        Column(Modifier.padding(start = 16.dp).weight(1f)) {
                            Text(
                                d.name,
                                style = MaterialTheme.typography.bodyLarge,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // An empty model string drops the second line, so that row shows only
                            // the name.
                            if (d.model.isNotEmpty()) {
                                Text(
                                    d.model,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
                // The spinner row follows any devices already found. The no-TVs hint shows only
                // when scanning has stopped with an empty list, so the two never appear together.
                if (scanning) {
                    Row(
                        Modifier.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        CircularProgressIndicator(
                            Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                        Text(
                            tr("Looking for TVs on this Wi-Fi..."),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else if (devices.isEmpty()) {
                    Text(
                        tr(
                            "No TVs found. The TV (Chromecast, Google TV or a TV " +
                                "with Cast built in) has to be on the same Wi-Fi as this device.",
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // This footer is shown in every state, whether linked, scanning or empty.
                Text(
                    tr(
                        "While casting, the video goes to the TV through this device: " +
                            "keep it on the same Wi-Fi, with DaldeNo open.",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        },
    )
}

/** Cover del player *locale* mentre il video parte sul TV. */
@Composable
fun CastingView(d: CastDevice, modifier: Modifier) {
    // The caller's modifier sets the size, and this only paints it black and centres the content.
    Box(
        modifier.background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                Sym.cast.fill,
                null,
                Modifier.size(40.dp),
                tint = Color.White,
            )
            // The {d} placeholder is replaced after translation, so every translated string must
            // keep {d} literally. The name wraps to two lines before it is cut with an ellipsis.
            Text(
                tr("Playing on {d}").replace("{d}", d.name),
                color = Color.White,
                modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp),
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
