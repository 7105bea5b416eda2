/*
 * Sets out what the UI asks of the host. Ten members have no default and must come from every
 * host: touch, player, dataDir, cacheDir, name, openExternal, openTextFile, setFullscreen, share
 * and saveFile. Every other member defaults to null, false, -1, a failed result or doing nothing,
 * so a host overrides only what it supports. Callers check a capability flag before the matching
 * call, as the downloads row checks canPickFolder before offering an export.
 */
package app.daldeno.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.text.font.FontFamily

import app.daldeno.engine.Remote
import app.daldeno.engine.Sys

import okio.Path

// What the UI needs from the host it runs on; optional features default to
// absent or off.
interface Platform {
    val planExpiration: String? get() = null

    val brandName: String? get() = null

    val brandLogo: @Composable ((Modifier) -> Unit)? get() = null

    fun plainKeys(on: Boolean) {}

    val releaseKey: Boolean get() = false

    /**
     * By default this returns false at once and never calls progress or done.
     */
    fun installUpdate(url: String, progress: (Float) -> Unit, done: (Boolean) -> Unit): Boolean = false

    val weak: Boolean get() = false

    val linkSettings: Boolean get() = false

    suspend fun androidUpdate(): Remote.Release? = null

    val nearby: Nearby? get() = null

    val tv: Boolean get() = false

    /**
     * This has no default, so each host must state whether it takes touch input.
     */
    val touch: Boolean

    val canDownload: Boolean get() = true

    fun metered(): Boolean = false

    val canPickFolder: Boolean get() = false

    // Hands back `null` where the host has no folder picker
    fun pickFolder(start: String, done: (String?) -> Unit) {
        done(null)
    }

    val canPip: Boolean get() = false

    val canTranslate: Boolean get() = false

    val caster: Caster? get() = null

    fun engineVersion(): Int? = null

    val font: FontFamily? get() = null

    fun mediaVolume(): Float? = null

    fun setMediaVolume(v: Float) {}

    fun brightness(): Float? = null

    fun setBrightness(v: Float) {}

    val player: VideoPlayer

    /**
     * This and cacheDir are okio paths that every host must supply.
     */
    val dataDir: Path

    val cacheDir: Path

    fun openExternal(url: String)

    fun externalDownload(url: String): Boolean = false

    fun openTextFile(done: (String?) -> Unit)

    // Several files at once, as (name, contents) pairs; by default the
    // single-file picker, with an empty name
    fun openTextFiles(done: (List<Pair<String, String>>) -> Unit) =
        openTextFile { text -> done(text?.let { listOf("" to it) } ?: emptyList()) }

    val name: String

    fun deviceLanguage(): String = Sys.deviceLanguage()

    // An empty device region falls back to "US"
    fun deviceRegion(): String = Sys.deviceRegion().ifEmpty { "US" }

    fun setFullscreen(on: Boolean)

    fun setImmersive(on: Boolean) {}

    fun titleBar(background: Color) {}

    fun share(title: String, url: String): Boolean

    /**
     * The default of -1 is returned without any update attempt.
     */
    suspend fun updateEngine(): Int = -1

    fun saveFile(name: String, mime: String, bytes: ByteArray, done: (Boolean) -> Unit)

    fun signOut() {}

    val airplay: @Composable ((Modifier) -> Unit)? get() = null

    fun vibrate(type: HapticFeedbackType): Boolean = false

    val blankPointer: PointerIcon?
        get() = null

    fun wallpaperColors(dark: Boolean): ColorScheme? = null

    fun startPip() {}

    /**
     * By default nothing is translated and Translated.Failed comes back for every text and target.
     */
    suspend fun translate(text: String, target: String): Translated = Translated.Failed

    fun openFolder(path: String) {}

    fun openLinkSettings() {}

    /**
     * By default this does nothing, so calling it on a host without an override has no effect.
     */
    fun openYouTubeAccount(path: String) {}
}
