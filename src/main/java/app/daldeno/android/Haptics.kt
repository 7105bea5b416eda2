package app.daldeno.android

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * Maps each Compose [HapticFeedbackType] to a vibration: composition primitives
 * on API 30+, predefined effects on API 29 (or when the primitive is not
 * supported), and tuned one-shots or waveforms on API 26-28.
 */
internal class Haptics(private val context: Context) {

    /**
     * Null when the device has no vibrator, so play() then always returns false.
     */
    private val vibrator: Vibrator? by lazy {
        val candidate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        candidate?.takeIf { it.hasVibrator() }
    }

    private enum class Kind { LightTick, Tick, Click, Heavy, Double }

    private fun kind(type: HapticFeedbackType): Kind? = when (type) {
        HapticFeedbackType.SegmentFrequentTick, HapticFeedbackType.TextHandleMove -> Kind.LightTick
        HapticFeedbackType.SegmentTick,
        HapticFeedbackType.GestureThresholdActivate,
        HapticFeedbackType.ContextClick,
        HapticFeedbackType.ToggleOff,
        HapticFeedbackType.VirtualKey -> Kind.Tick
        HapticFeedbackType.ToggleOn, HapticFeedbackType.GestureEnd -> Kind.Click
        HapticFeedbackType.LongPress -> Kind.Heavy
        // Confirm and Reject share one effect, so they feel the same.
        HapticFeedbackType.Confirm, HapticFeedbackType.Reject -> Kind.Double
        else -> null
    }

    /**
     * Plays the platform effect for [type]. Returns true if it played.
     * Unmapped types return false.
     */
    fun play(type: HapticFeedbackType): Boolean {
        val vibrator = vibrator ?: return false
        // VibrationEffect needs API 26, so older devices get nothing and false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val kind = kind(type) ?: return false
        // Any exception thrown while building or playing the effect turns into false instead of
        // reaching the caller.
        return runCatching {
            val effect: VibrationEffect
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Composition primitives exist from API 30 on. The SDK has no light tick; PRIMITIVE_TICK,
                // the lightest crisp primitive of API 30, plays both ticks at their own scales.
                val primitive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) when (kind) {
                    Kind.LightTick -> VibrationEffect.Composition.PRIMITIVE_TICK to 0.35f
                    Kind.Tick -> VibrationEffect.Composition.PRIMITIVE_TICK to 0.7f
                    Kind.Click -> VibrationEffect.Composition.PRIMITIVE_CLICK to 0.7f
                    Kind.Heavy -> VibrationEffect.Composition.PRIMITIVE_CLICK to 1f
                    // Double has no primitive, so it always takes the predefined
                    // EFFECT_DOUBLE_CLICK path.
                    Kind.Double -> null
                } else null
                // On API 29 primitive is always null, so this branch is only reachable on 30+ with
                // hardware support.
                if (primitive != null && vibrator.areAllPrimitivesSupported(primitive.first)) {
                    effect = VibrationEffect.startComposition()
                        .addPrimitive(primitive.first, primitive.second)
                        .compose()
                } else {
                    // Fallback when no supported primitive is available.
                    val predefined = when (kind) {
                        Kind.LightTick, Kind.Tick -> VibrationEffect.EFFECT_TICK
                        Kind.Click -> VibrationEffect.EFFECT_CLICK
                        Kind.Heavy -> VibrationEffect.EFFECT_HEAVY_CLICK
                        Kind.Double -> VibrationEffect.EFFECT_DOUBLE_CLICK
                    }
                    effect = VibrationEffect.createPredefined(predefined)
                }
            } else {
                val (duration, amplitude) = when (kind) {
                    Kind.LightTick -> 8L to 60
                    Kind.Tick -> 10L to 110
                    Kind.Click -> 16L to 180
                    Kind.Heavy -> 28L to 255
                    Kind.Double -> 18L to 200
                }
                // Timings alternate off/on: 0 off, 18 on, 70 off, 18 on, about 106 ms in all.
                // Repeat index -1 plays it once.
                effect = if (kind == Kind.Double) {
                    // Two pulses 70 ms apart.
                    VibrationEffect.createWaveform(
                        longArrayOf(0L, duration, 70L, duration),
                        intArrayOf(0, amplitude, 0, amplitude),
                        -1,
                    )
                } else {
                    // The amplitude only applies when the hardware supports amplitude control.
                    VibrationEffect.createOneShot(
                        duration,
                        if (vibrator.hasAmplitudeControl()) amplitude else VibrationEffect.DEFAULT_AMPLITUDE,
                    )
                }
            }
            // A missing setting reads as 1, so touch usage is the default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Touch usage while the system "haptic_feedback_enabled" setting is on, media usage while it is off.
                vibrator.vibrate(
                    effect,
                    VibrationAttributes.createForUsage(
                        if (Settings.System.getInt(context.contentResolver, "haptic_feedback_enabled", 1) != 0) {
                            VibrationAttributes.USAGE_TOUCH
                        } else {
                            VibrationAttributes.USAGE_MEDIA
                        },
                    ),
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(
                    effect,
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build(),
                )
            }
            // True only means vibrate() returned without throwing, not that the motor ran.
            true
        }.getOrDefault(false)
    }
}
