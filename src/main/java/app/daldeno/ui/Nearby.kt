/*
 * Defines the contract for a local transport to nearby devices, plus the Compose screens built on
 * it: a permission prompt, a banner showing what other devices are playing, a remote-control
 * dialog and a send-to dialog. Each screen collects `state.near.devices`, so it recomposes as
 * devices appear, drop out or report new positions. NearbyAsk also switches the service on or off
 * whenever the nearby setting changes. The banner stores the chosen device in local state and
 * opens RemoteDialog by id, and the dialog then reads the live list rather than a snapshot.
 */
package app.daldeno.ui

import kotlinx.coroutines.flow.StateFlow
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Video

/** Platform local transport for finding and talking to nearby devices. */
interface Nearby {
    /** Nearby devices currently seen. */
    val devices: StateFlow<List<NearDevice>>
    /** Starts the service; incoming messages go to `message(deviceId, tag, msg)`. */
    fun start(id: String, name: String, kind: String,
              message: (deviceId: String, tag: String, msg: Map<String, String>) -> Unit)
    /** Shares the current playback. */ fun announce(now: NearNow?)
    /** Sends a message to one device. */ fun send(to: NearDevice, msg: Map<String, String>)
    fun stop()
}

/**
 * Keeps the nearby service in step with the setting and shows an allow/deny prompt while
 * `state.near.asking` holds a pending request, using its `second` value as the device label in the
 * title.
 */
@Composable
fun NearbyAsk(state: AppState) {
    val settings by state.store.settings.state.collectAsState()
    // Keyed on the flag, so `sync` re-runs only when the setting flips, not on every
    // recomposition. It sits before the early return, so the effect stays active even when no
    // request is pending.
    LaunchedEffect(settings.nearby) { state.near.sync(settings.nearby) }
    // Nothing is drawn without a pending request. Dismissing the dialog and pressing Deny both
    // answer false, so any way of closing it counts as a refusal.
    val asking = state.near.asking ?: return
    AlertDialog(onDismissRequest = { state.near.answer(false) },
        icon = { Icon(Sym.PlayCircle.outline, null) },
        title = { Text(tr("Allow {d}?").replace("{d}", asking.second)) },
        text = { Text(tr("It will be able to control what plays here.")) },
        confirmButton = { TextButton(onClick = { state.near.answer(true) }) { Text(tr("Allow")) } },
        dismissButton = { TextButton(onClick = { state.near.answer(false) }) { Text(tr("Deny")) } })
}

/**
 * "tv" maps to LiveTv, "pc" to GridView, and any other string, including the empty one
 * RemoteDialog passes for a missing device, maps to PlayCircle.
 */
private fun kindIcon(kind: String): Symbol =
    when (kind) { "tv" -> Sym.LiveTv; "pc" -> Sym.GridView; else -> Sym.PlayCircle }

/** Shows what up to two other nearby devices are playing, skipping the video
 *  that is already playing here. */
@Composable
fun NearbyBanner(state: AppState) {
    val settings by state.store.settings.state.collectAsState()
    // When the nearby setting is off the banner draws nothing, even if the device list still holds
    // entries.
    if (!settings.nearby) return
    val devices by state.near.devices.collectAsState()
    // Keeps devices that report something playing and drops any playing the same video id as local
    // playback. If nothing plays locally, the right side is null, so every device with a non-null
    // `now` passes.
    val shown = devices.filter { it.now != null && it.now.id != state.playback.video?.id }
    // Held across recompositions. Setting it from either Remote button opens the dialog at the end
    // of this function, and the dialog's close callback resets it to null.
    var remote by remember { mutableStateOf<NearDevice?>(null) }
    val cs = MaterialTheme.colorScheme
    val compact = LocalCompact.current

    // Only the first two matches get a card. The filter already excludes a null `now`, and the
    // elvis only gives a local non-null value to use below.
    shown.take(2).forEach { d ->
        val now = d.now ?: return@forEach
        Row(Modifier.fillMaxWidth()
                .padding(horizontal = if (compact) 12.dp else 0.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(cs.surfaceContainerHigh)
                .padding(start = 8.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // Wraps the remote id and title in a Video only to reuse its `thumb` for the
            // thumbnail.
            Img(Video(now.id, now.title).thumb, Modifier.size(96.dp, 54.dp).clip(RoundedCornerShape(12.dp)))
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(kindIcon(d.kind).outline, null, Modifier.size(15.dp), tint = accent)
                    Spacer(Modifier.width(5.dp))
                    Text(tr("Playing on {d}").replace("{d}", d.name),
                        style = MaterialTheme.typography.labelMedium, color = accent, maxLines = 1)
                }
                Text(now.title, style = MaterialTheme.typography.titleSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Shows position over length as last reported by the device, both formatted by
                // `durationMs`.
                Text("${durationMs(now.posMs)} / ${durationMs(now.lenMs)}",
                    style = MaterialTheme.typography.labelSmall, color = cs.onSurfaceVariant)
            }
            // wide screens get the remote button inline; compact ones get it below the card
            if (!compact) {
                OutlinedButton(onClick = { remote = d },
                    modifier = Modifier.padding(end = 8.dp)) {
                    Icon(Sym.SettingsRemote.outline, null)
                    Spacer(Modifier.width(6.dp)); Text(tr("Remote"))
                }
            }
            // Play here stays inline at every width. Only the Remote button moves below the card
            // on compact screens.
            Button(onClick = { state.near.takeOver(d) }) {
                Icon(Sym.PlayArrow.fill, null)
                Spacer(Modifier.width(6.dp)); Text(tr("Play here"))
            }
        }
        if (compact) {
            TextButton(onClick = { remote = d }, modifier = Modifier.padding(start = 12.dp)) {
                Text(tr("Remote"), color = accent)
            }
        }
    }
    // Passes the id rather than `d`, so RemoteDialog can re-resolve the device from each new list
    // emission.
    remote?.let { d -> RemoteDialog(state, d.id) { remote = null } }
}

/** Steers another DaldeNo's player. Addressed by id and looked up in the live
 *  device list, so the position shown stays current while the dialog is open. */
@Composable
fun RemoteDialog(state: AppState, id: String, close: () -> Unit) {
    val devices by state.near.devices.collectAsState()
    // Becomes null once the device leaves the list. Every slot copes with that: the icon falls
    // back through the empty kind, the title reads Not found, and the confirm button disappears.
    val d = devices.firstOrNull { it.id == id }
    AlertDialog(onDismissRequest = close,
        icon = { Icon(kindIcon(d?.kind ?: "").outline, null) },
        title = { Text(d?.name ?: tr("Not found")) },
        confirmButton = {
            // same quick way in as the banner
            if (d?.now != null) TextButton(onClick = { state.near.takeOver(d); close() }) {
                Icon(Sym.PlayArrow.fill, null)
                Spacer(Modifier.width(4.dp))
                Text(tr("Play here"))
            }
        },
        dismissButton = { TextButton(onClick = close) { Text(tr("Close")) } },
        text = {
            val now = d?.now
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // Three cases: device gone, device idle, or device playing with controls.
                if (d == null) {
                    Text(tr("This device isn't answering. Is DaldeNo open on it, with Nearby devices on?"))
                } else if (now == null) {
                    Text(tr("Nothing is playing there."))
                } else {
                    Text(now.title, style = MaterialTheme.typography.titleSmall,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.Bold)
                    Text("${durationMs(now.posMs)} / ${durationMs(now.lenMs)}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp, bottom = 14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Seek targets are computed from the last reported position and sent as a
                        // string under "vp". For example, a `posMs` of 75_000 sends "65000" for
                        // Back and "85000" for Forward.
                        FilledTonalIconButton(onClick = {
                            state.near.send(d, "seek", mapOf("vp" to (now.posMs - 10_000).toString()))
                        }) { Icon(Sym.Replay10.fill, tr("Back")) }
                        // Toggle carries no payload. The icon follows the reported `playing` flag,
                        // so it changes only after the device announces its new state.
                        FilledTonalIconButton(onClick = {
                            state.near.send(d, "toggle")
                        }, modifier = Modifier.size(56.dp)) {
                            Icon((if (now.playing) Sym.Pause else Sym.PlayArrow).fill,
                                tr("Play or pause"), Modifier.size(30.dp))
                        }
                        FilledTonalIconButton(onClick = {
                            state.near.send(d, "seek", mapOf("vp" to (now.posMs + 10_000).toString()))
                        }) { Icon(Sym.Forward10.fill, tr("Forward")) }
                        // Skip sends a bare "next" message, with no index or id.
                        FilledTonalIconButton(onClick = {
                            state.near.send(d, "next")
                        }) { Icon(Sym.SkipNext.fill, tr("Skip")) }
                    }
                }
            }
        })
}

/** Pushes a video to a DaldeNo found on the LAN. */
@Composable
fun SendToDialog(state: AppState, video: Video, close: () -> Unit) {
    // Collected here too, so devices that show up while the dialog is open are added to the list
    // at once.
    val devices by state.near.devices.collectAsState()
    AlertDialog(onDismissRequest = close,
        icon = { Icon(Sym.LiveTv.outline, null) },
        title = { Text(tr("Play on a nearby device")) },
        confirmButton = { TextButton(onClick = close) { Text(tr("Cancel")) } },
        text = {
            Column {
                // The hint is shown only when the list is empty. Otherwise every device is listed,
                // including those already playing something.
                if (devices.isEmpty()) {
                    Text(tr("No other DaldeNo found on this Wi-Fi. Open DaldeNo there and turn on Nearby devices in its settings."))
                }
                devices.forEach { d ->
                    Row(Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .tvClickable(RoundedCornerShape(12.dp)) {
                            // Reads the local player's position once, at click time, through
                            // `state.value` rather than a collected state. The receiving device
                            // gets the video together with where it stands here, and the dialog
                            // then closes.
                            state.near.sendVideo(d, video, state.player.state.value.positionMs)
                            close()
                        }
                        .padding(horizontal = 6.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(kindIcon(d.kind).outline, null)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(d.name, style = MaterialTheme.typography.titleSmall)
                            // Falls back to a "Nothing playing" label when the device reports no
                            // current video.
                            Text(d.now?.title ?: tr("Nothing playing"),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        })
}
