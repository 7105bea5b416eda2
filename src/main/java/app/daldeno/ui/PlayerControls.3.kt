package app.daldeno.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import kotlin.math.max

internal fun controlsLambda10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun controlsLambda9(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun controlsLambda12(state: MutableIntState): Int {
    return state.intValue
}

private fun controlsLambda15(state: MutableState<Float?>): Float? {
    return state.value
}

internal fun controlsLambda18(state: MutableState<Pair<Int, Int>?>): Pair<Int, Int>? {
    return state.value
}

private fun controlsLambda21(state: MutableState<Offset>): Offset {
    return state.value
}

internal fun controlsLambda22(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

internal fun controlsLambda24(state: MutableIntState): Int {
    return state.intValue
}

private fun controlsLambda27(state: MutableState<Float?>): Float? {
    return state.value
}

internal fun controlsLambda30(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun controlsLambda31(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun controlsLambda33(state: MutableState<Pair<Long, Long>?>): Pair<Long, Long>? {
    return state.value
}

internal fun controlsLambda36(state: MutableIntState): Int {
    return state.intValue
}

private fun controlsLambda39(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun controlsLambda40(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun controlsLambda42(state: MutableState<Pair<String, Float>?>): Pair<String, Float>? {
    return state.value
}

private fun controlsLambda47(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun controlsLambda48(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun controlsLambda50(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun controlsLambda51(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun controlsLambda53(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun controlsLambda54(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun controlsSeekBy62(player: SwitchPlayer, state: State<PlayerState>, seconds: Int) {
    // Clamps the target to 0 at the start and 500 ms before the end. With position 5000 and -10 s,
    // the target is -5000, so it seeks to 0. With a 60000 ms duration, the upper bound is 59500.
    // The max keeps the upper bound at 0 or more when the duration is under 500, since coerceIn
    // throws if the bound is below 0.
    player.seekTo((controlsLambda7(state).positionMs + seconds * 1000L).coerceIn(0L, max(0L, controlsLambda7(state).durationMs - 500)))
}

internal fun controlsToggle(player: SwitchPlayer, state: State<PlayerState>) {
    if (controlsLambda7(state).playing) {
        player.pause()
        return
    }
    player.play()
}

// Handles a remote/D-pad key; returns whether the key was consumed.
internal fun controlsRemote(active: Boolean, appState: AppState, player: SwitchPlayer, playerState: State<PlayerState>, seekTotal: MutableState<Pair<Int, Int>?>, seekCounter: MutableIntState, showControls: MutableState<Boolean>, interacted: MutableState<Boolean>, inputCounter: MutableIntState, key: Key): Boolean {
    when (key) {
        Key.DirectionCenter,
        Key.Enter,
        Key.NumPadEnter -> {
            // When inactive, confirm only sets full and leaves playback as it is.
            if (!active) {
                appState.full = true
            } else if (controlsLambda7(playerState).ended) {
                // After the end, skips to the queued next item, or restarts from 0 if none is
                // queued.
                if (appState.playback.next != null) appState.playback.skipNext() else {
                    player.seekTo(0L)
                    player.play()
                }
            } else {
                controlsToggle(player, playerState)
            }
        }
        Key.DirectionLeft,
        Key.DirectionRight -> {
            // Returning false leaves the key unconsumed and skips the interaction updates below.
            if (!active) return false
            val direction = if (key == Key.DirectionLeft) -1 else 1
            controlsSeekBy62(player, playerState, direction * 10)
            val existing = controlsLambda18(seekTotal)
            // Repeated presses in one direction add up: two Right presses give (1, 20). Changing
            // direction restarts the total, so a Left after that gives (-1, 10).
            val total = (if (existing != null && existing.first == direction) existing.second else 0) + 10
            controlsLambda19(seekTotal, direction to total)
            controlsLambda25(seekCounter, controlsLambda24(seekCounter) + 1)
        }
        // Down shows the controls even when inactive.
        Key.DirectionDown -> {
            controlsLambda48(showControls, true)
        }
        Key.DirectionUp -> {
            if (!active) return false
            controlsLambda48(showControls, true)
        }
        else -> return playerKey(appState, key)
    }
    // Reached only for keys handled above. The else branch returns playerKey's result without
    // marking interaction.
    controlsLambda10(interacted, true)
    controlsLambda13(inputCounter, controlsLambda12(inputCounter) + 1)
    return true
}
