@file:JvmName("PlatformKt")

package app.daldeno.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The host's Platform; reading it where none was provided throws.
 */
val LocalPlatform: ProvidableCompositionLocal<Platform> = staticCompositionLocalOf<Platform> { error("no platform") }
