package app.daldeno.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.pow

// The video area composable, the keyboard and speed handling for the player,
// and a few small helpers.

val SPEEDS = listOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

private val PILL = Color(0x66000000)

private val HEAT_H = 36.dp

private val CAPTION_LANGS = LANGS + listOf(
    "ar" to "العربية", "it" to "Italiano", "nl" to "Nederlands", "pl" to "Polski",
    "uk" to "Українська", "vi" to "Tiếng Việt", "th" to "ไทย", "fa" to "فارسی",
    "he" to "עברית", "ur" to "اردو", "sv" to "Svenska", "el" to "Ελληνικά",
    "cs" to "Čeština", "ro" to "Română", "hu" to "Magyar", "ms" to "Bahasa Melayu",
    "fil" to "Filipino", "ta" to "தமிழ்",
)

private val LocalSegmented: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

@Composable
fun VideoArea(
    app: AppState,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    muted: Boolean = false,
    showControls: Boolean = true,
) {
    Box(modifier.background(Color.Black), contentAlignment = Alignment.TopStart) {
        app.player.View(Modifier.fillMaxSize())
        // Drawn after the video view so the controls sit on top of it in the Box.
        if (showControls) Controls(app, compact, muted)
    }
}

fun playerSpeedChar(app: AppState, ch: Int): Boolean {
    val step = when (ch) { '>'.code -> 1; '<'.code -> -1; else -> return false }
    val s = app.player.state.value
    if (s.videoId == null) return false
    // The nearest rate at or above the current one, so a rate that isn't on the list
    // steps from there instead of jumping.
    val i = SPEEDS.indexOfFirst { it >= s.speed - 1e-2f }.takeIf { it >= 0 } ?: (SPEEDS.size - 1)
    // Clamped at both ends, so '>' at 2x stays at 2x and still toasts. At 1.1x, i points at 1.25,
    // so '<' gives 1x and '>' gives 1.5x.
    val next = SPEEDS[(i + step).coerceIn(0, SPEEDS.size - 1)]
    app.playback.speed = next
    app.toast(if (next == 1f) tr("Normal") else "${next}x")
    return true
}

/**
 * Keyboard for whatever's playing: Space/K play/pause, ← → ±5s, J/L ±10s, C captions,
 * F fullscreen, M mute, ↑ ↓ volume, Home/0 back to the start, 1–9 seek to the matching
 * tenth, plus the media keys. With [shift]: N next, P previous, , and . step the speed.
 * Returns false when the key wasn't handled.
 */
fun playerKey(app: AppState, key: Key, shift: Boolean = false): Boolean {
    val p = app.player
    val s = p.state.value

    // Seek relative to the current position, kept half a second short of the end.
    fun seekBy(p: SwitchPlayer, s: PlayerState, secs: Int) {
        // The upper bound is floored at 0 so coerceIn never gets a max below its min, which would
        // throw when the duration is 0 or under 500 ms. For example, at 3000 ms a −5 s seek lands
        // on 0.
        p.seekTo((s.positionMs + secs * 1000L).coerceIn(0L, max(0L, s.durationMs - 500)))
    }

    fun volumeBy(s: PlayerState, p: SwitchPlayer, state: AppState, delta: Float) {
        val v = (s.volume + delta).coerceIn(0f, 1f)
        p.volume = v
        // Any volume change also unmutes.
        p.muted = false
        // Only persist the level when not casting.
        if (state.casting.link == null) state.store.settings.update { it.copy(volume = v) }
    }

    // Step to the next or previous speed in [SPEEDS].
    fun speedStep(state: AppState, s: PlayerState, dir: Int) {
        val i = SPEEDS.indexOfFirst { it >= s.speed - 1e-2f }.takeIf { it >= 0 } ?: (SPEEDS.size - 1)
        val next = SPEEDS[(i + dir).coerceIn(0, SPEEDS.size - 1)]
        state.playback.speed = next
        state.toast(if (next == 1f) tr("Normal") else "${next}x")
    }

    // With nothing loaded, every key, shifted or not, is reported as unhandled.
    if (s.videoId == null) return false
    // Shifted keys not listed here fall through, so Shift+← still seeks.
    if (shift) {
        when (key) {
            Key.N -> {
                // In music mode skipNext runs even without a next item.
                if (app.playback.next == null && !app.playback.music) return false
                app.playback.skipNext()
                return true
            }
            Key.P -> { app.playback.previous(); return true }
            Key.Comma -> { speedStep(app, s, -1); return true }
            Key.Period -> { speedStep(app, s, +1); return true }
            else -> {}
        }
    }
    when (key) {
        Key.C -> toggleCaptions(app, s)
        Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine -> {
            // 1–9 land on the matching tenth of the video.
            val n = listOf(
                Key.One, Key.Two, Key.Three, Key.Four, Key.Five,
                Key.Six, Key.Seven, Key.Eight, Key.Nine,
            ).indexOf(key) + 1
            // An unknown or zero duration leaves the key unhandled. For 600000 ms, key 3 seeks to
            // 180000 ms. The Long multiply comes before the divide.
            if (s.durationMs <= 0L) return false
            p.seekTo(s.durationMs * n / 10)
        }
        Key.MediaPrevious -> app.playback.previous()
        Key.Spacebar, Key.K -> if (s.playing) p.pause() else p.play()
        Key.DirectionLeft -> seekBy(p, s, -5)
        Key.DirectionRight -> seekBy(p, s, 5)
        Key.J -> seekBy(p, s, -10)
        Key.L -> seekBy(p, s, 10)
        Key.F -> app.full = !app.fullscreen
        Key.M -> {
            if (!p.hasVolume) return false
            p.muted = !s.muted
        }
        Key.DirectionUp -> {
            if (!p.hasVolume) return false
            volumeBy(s, p, app, +0.05f)
        }
        Key.DirectionDown -> {
            if (!p.hasVolume) return false
            volumeBy(s, p, app, -0.05f)
        }
        Key.Home, Key.Zero -> p.seekTo(0L)
        Key.MediaPlayPause -> if (s.playing) p.pause() else p.play()
        Key.MediaPlay -> p.play()
        Key.MediaPause -> p.pause()
        Key.MediaFastForward -> seekBy(p, s, 10)
        Key.MediaRewind -> seekBy(p, s, -10)
        Key.MediaNext -> {
            if (app.playback.next == null) return false
            app.playback.skipNext()
        }
        else -> return false
    }
    return true
}

// Gamma-maps a 0–1 level to its perceived brightness and back.
private fun perceived(b: Float): Float = b.coerceIn(0f, 1f).toDouble().pow(1 / 2.2).toFloat()

/**
 * The result never drops below 0.004, even for 0. Otherwise it inverts perceived(): perceived(0.5)
 * ≈ 0.73, and actual(0.73) ≈ 0.5.
 */
private fun actual(p: Float): Float = p.coerceIn(0f, 1f).toDouble().pow(2.2).toFloat().coerceAtLeast(0.004f)
