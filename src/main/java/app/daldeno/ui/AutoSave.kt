/*
 * Lets the user mark channels for automatic offline saving and runs that saving in the background.
 * The button toggles a channel through setAutoSave, which writes the autoSave map in settings. The
 * runner watches that map and, while it has any entry, periodically calls autoSaveOnce, which
 * reads the same map to choose videos to download.
 */
package app.daldeno.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.daldeno.engine.Sys

import kotlinx.coroutines.delay

/**
 * Enabling stores the current time in seconds as the channel's start point, so later passes only
 * pick videos published after it. Disabling just removes the key.
 */
fun AppState.setAutoSave(cid: String, on: Boolean) = store.settings.update {
    it.copy(autoSave = if (on) it.autoSave + (cid to (Sys.nowMs() / 1000)) else it.autoSave - cid)
}

@Composable
fun AutoSaveRunner(state: AppState) {
    if (!state.platform.canDownload) return
    val any = state.store.settings.state.collectAsState().value.autoSave.isNotEmpty()
    // The effect is keyed on whether the map is empty, so adding a second channel doesn't restart
    // the loop, but removing the last one cancels it.
    LaunchedEffect(any) {
        if (!any) return@LaunchedEffect
        // The first pass runs 20 seconds after start, then one runs every 30 minutes.
        delay(20_000)
        while (true) {
            // A failed pass is swallowed so the loop keeps running.
            runCatching { autoSaveOnce(state) }
            delay(30 * 60_000L)
        }
    }
}

// Queues up to three new regular videos per auto-saved channel for offline viewing, oldest first.
private suspend fun autoSaveOnce(state: AppState) {
    // On a metered connection the whole pass is skipped until the next interval.
    if (state.platform.metered()) return
    val s = state.store.settings.value
    for ((cid, since) in s.autoSave) {
        // A channel whose fetch fails is skipped for this pass only.
        val vids = runCatching { state.feed.channel(cid, 30 * 60L) }.getOrNull() ?: continue
        vids.asSequence()
            .filter { it.publishedAt > since && !it.short && !it.live && !it.members }
            .filter { !state.offline.has(it.id) && !state.offline.downloading(it.id) }
            .sortedBy { it.publishedAt }
            .take(3)
            .forEach { state.offline.start(it, s.offlineHeight) }
    }
}

@Composable
fun AutoSaveButton(state: AppState, cid: String) {
    // No button is shown when downloads are unsupported or the channel id is empty.
    if (!state.platform.canDownload || cid.isEmpty()) return
    val on = state.store.settings.state.collectAsState().value.autoSave.containsKey(cid)
    val body: @Composable () -> Unit = {
        Icon(
            (if (on) Sym.downloadDone else Sym.downloadForOffline).outline,
            null, Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(tr(if (on) "Saving new videos" else "Save new videos"))
    }
    if (on) FilledTonalButton(
        onClick = {
            state.setAutoSave(cid, false)
            state.toast(tr("New videos won't be saved anymore"))
        }, Modifier.height(36.dp), contentPadding = PaddingValues(horizontal = 14.dp)
    ) { body() }
    else OutlinedButton(
        onClick = {
            state.setAutoSave(cid, true)
            state.toast(tr("New videos from this channel will be saved to watch offline"))
        }, Modifier.height(36.dp), contentPadding = PaddingValues(horizontal = 14.dp)
    ) { body() }
}
