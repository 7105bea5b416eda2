package app.daldeno.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import app.daldeno.engine.Video

// Small state accessors and the composable content blocks used by Controls:
// the level HUD, the touch/mouse overlay and the settings sheet.

internal fun flagValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setFlagValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun indexValue(state: MutableState<Int>): Int = state.value

internal fun setIndexValue(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun levelValue(state: MutableState<Pair<String, Float>>): Pair<String, Float> = state.value

// Level HUD content: label and level of the current adjustment.
@Composable
private fun AnimatedVisibilityScope.LevelHudContent(
    compact: Boolean,
    level: MutableState<Pair<String, Float>>,
) {
    LevelHud(levelValue(level).first, levelValue(level).second, compact)
}

private fun rangeValue(state: MutableState<Pair<Long, Long>>): Pair<Long, Long> = state.value

// Overlay content: touch overlay or mouse overlay depending on the input mode.
// Every interaction bumps the HUD activity counter.
@Composable
private fun AnimatedVisibilityScope.OverlayContent(
    touchMode: Boolean,
    settings: AppState,
    active: Boolean,
    playerState: State<PlayerState>,
    player: SwitchPlayer,
    focusRequester: FocusRequester,
    seekPreview: MutableState<Float?>,
    hudCount: MutableIntState,
    settingsOpen: MutableState<Boolean>,
    keyboardFocus: Boolean,
    mouseFlag: MutableState<Boolean>,
) {
    if (touchMode) {
        // Keyless remember keeps the first lambda, which captures seekPreview and hudCount, so
        // callers must pass the same state objects on every recomposition. Each preview move also
        // counts as HUD activity.
        val onPreview: (Float) -> Unit = remember {
            { value: Float ->
                seekPreview.value = value
                hudCount.intValue = hudCount.intValue + 1
            }
        }
        // A null preview is the "no preview" state, so ending a drag clears the value instead of
        // leaving the last position.
        val onPreviewEnd: () -> Unit = remember { { seekPreview.value = null } }
        // Keyed on player so a new SwitchPlayer instance gets a seek lambda that targets it.
        val onSeek: (Long) -> Unit = remember(playerState, player) {
            { position: Long -> player.seekTo(position) }
        }
        val onActivity: () -> Unit = remember { { hudCount.intValue = hudCount.intValue + 1 } }
        val onOpenSettings: () -> Unit = remember { { settingsOpen.value = true } }
        TouchOverlay(
            settings,
            playerState.value,
            active,
            seekPreview.value,
            onPreview,
            onPreviewEnd,
            onSeek,
            onActivity,
            onOpenSettings,
        )
    } else {
        val onPreview: (Float) -> Unit = remember {
            { value: Float ->
                seekPreview.value = value
                hudCount.intValue = hudCount.intValue + 1
            }
        }
        val onPreviewEnd: () -> Unit = remember { { seekPreview.value = null } }
        // Opening and closing the settings both bump the activity counter.
        val onSettingsOpenChange: (Boolean) -> Unit = remember {
            { open: Boolean ->
                settingsOpen.value = open
                hudCount.intValue = hudCount.intValue + 1
            }
        }
        // Mouse flag changes do not count as HUD activity.
        val onMouseFlag: (Boolean) -> Unit = remember { { value: Boolean -> mouseFlag.value = value } }
        MouseOverlay(
            settings,
            playerState.value,
            active,
            seekPreview.value,
            onPreview,
            onPreviewEnd,
            settingsOpen.value,
            onSettingsOpenChange,
            if (keyboardFocus) focusRequester else null,
            onMouseFlag,
        )
    }
}

private fun sheetFlagValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setSheetFlagValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun videoValue(state: MutableState<Video>): Video = state.value

// Settings sheet content; dismissing closes the settings sheet.
@Composable
private fun ColumnScope.SettingsSheetContent(
    settings: AppState,
    settingsOpen: MutableState<Boolean>,
) {
    // Padding comes after verticalScroll, so the bottom gap sits inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
    ) {
        // Remembered so SettingsPages receives the same dismiss lambda across recompositions.
        val dismiss: () -> Unit = remember { { settingsOpen.value = false } }
        SettingsPages(settings, onDismiss = dismiss)
    }
}
