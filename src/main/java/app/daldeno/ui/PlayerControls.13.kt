package app.daldeno.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Seeks to the given fraction of the total duration.
private fun seekFromOverlay(player: SwitchPlayer, playerState: PlayerState, onSeeked: () -> Unit, fraction: Float) {
    // The fraction scales the duration and truncates, e.g. 0.25 of 200000 ms seeks to 50000 ms.
    player.seekTo((fraction * playerState.durationMs).toLong())
    onSeeked()
}

private fun seekToEnd(player: SwitchPlayer, playerState: PlayerState) {
    player.seekTo(playerState.durationMs)
}

private fun invokeNegated(onChange: (Boolean) -> Unit, value: Boolean) {
    onChange(!value)
}

@Composable
private fun settingsMenuContent(
    appState: AppState,
    onExpandedChange: (Boolean) -> Unit,
    dropdownMenuScope: ColumnScope
) {
    Column(Modifier.width(260.dp)) {
        // Choosing an entry collapses the menu.
        SettingsPages(appState, null) { onExpandedChange(false) }
    }
}

@Composable
private fun Bar(icon: ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(icon, label, Modifier.size(26.dp), tint = Color.White)
    }
}

@Composable
private fun Volume(appState: AppState, playerState: PlayerState) {
    val player = appState.player
    // While muted the track shows 0, but the stored volume is left unchanged, so unmuting brings
    // back the earlier level.
    val vol = if (playerState.muted) 0f else playerState.volume
    // The icon shows volume-off for a zero volume even when not muted, while the label follows the
    // mute flag alone.
    Bar(
        (if (playerState.muted || playerState.volume == 0f) Sym.volumeOff else Sym.volumeUp).fill,
        tr(if (playerState.muted) "Unmute" else "Mute"),
        onClick = { player.muted = !playerState.muted })
    // Dragging always clears mute first, so moving the track on a muted player makes it audible at
    // the new level.
    Track(
        fraction = vol,
        colors = Color.White,
        onChange = { v -> player.muted = false; player.volume = v },
        // The volume is only saved to the settings while not casting.
        onChangeFinished = { v ->
            if (appState.casting.link == null) appState.store.settings.update { it.copy(playerVolume = v) }
        },
        modifier = Modifier.width(88.dp).padding(end = 4.dp),
        accessibilityLabel = tr("Volume"),
        valueText = "${((if (playerState.muted) 0f else playerState.volume) * 100).toInt()}%"
    )
}
