/*
 * Implements the app's Platform contract on Android. Each shared request (player, casting, local
 * discovery, files, sharing, updates, brightness and volume) becomes an Android service, intent or
 * setting. Construction sets the engine's cipher solver and Sabr host and wipes a per-boot cache
 * directory, while the player, caster, discovery locks and fonts are built lazily on first use.
 * Many UI operations go through the mutable activity field; while it is null they do nothing or
 * report failure through their callbacks. Session teardown runs through returnToLogin, and
 * installUpdate downloads on a background thread and reports back on the main looper.
 */
package app.daldeno.android

import android.app.ActivityManager
import android.app.Application
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle

import app.daldeno.cast.GoogleCast
import app.daldeno.cast.Lan
import app.daldeno.engine.Cipher
import app.daldeno.engine.Sabr
import app.daldeno.engine.YouTube
import app.daldeno.ui.Caster
import app.daldeno.ui.Nearby
import app.daldeno.ui.Platform

import coil3.compose.AsyncImage
import coil3.request.ImageRequest

import java.io.File
import java.security.MessageDigest
import java.text.DateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

import okio.Path.Companion.toOkioPath

class AndroidPlatform(private val app: Application) : Platform {
    override val name = "android"
    /**
     * Built on first access, so returnToLogin creates the monitor just to stop it if nothing used
     * it before.
     */
    internal val sessionMonitor by lazy { SonicSessionMonitor(app, this) }

    val androidPlayer: AndroidPlayer by lazy {
        // The static flag is set before the constructor runs so the first player sees the stored
        // setting; it is read only once, and a failed settings lookup gives false.
        AndroidPlayer.longBuffer = runCatching {
            (app as TubeApp).state.store.settings.value.longBuffer
        }.getOrDefault(false)
        AndroidPlayer(app)
    }

    init {
        // The solver and Sabr host are installed before prewarm runs, so any engine work started
        // there finds them in place.
        Cipher.solver = WebSolver(app)
        // SABR: diretório de cache próprio, limpo a cada boot.
        val sabrDir = File(app.cacheDir, "sabr")
        // Removes whatever the previous process left; the directory itself is not recreated here.
        sabrDir.deleteRecursively() // limpa resíduo do boot anterior
        Sabr.dir = sabrDir
        Sabr.host = WebSabr(app)
        YouTube.prewarm(4000L)
        // Modo só-SABR, ligado pela meta-data "daldeno.sabrOnly" do manifesto.
        Sabr.only = runCatching {
            // Only a meta-data value whose string form is exactly "true" enables this mode; a
            // missing bundle, a missing key or a lookup error leaves it off.
            app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                .metaData?.get("daldeno.sabrOnly")?.toString() == "true"
        }.getOrDefault(false)
    }

    // Bundle assinado com a chave de release (SHA-256 do certificado).
    override val releaseKey: Boolean by lazy {
        runCatching {
            val pm = app.packageManager
            // API 28+ reads the APK content signers from signingInfo, older versions use the
            // deprecated signatures array; a null result becomes an empty array, so any() returns
            // false.
            val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(app.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES).signatures
            } ?: emptyArray()
            // Each certificate is hashed with SHA-256 and rendered as lowercase two-digit hex per
            // byte, then compared with the fixed digest; one match is enough, and any exception
            // yields false.
            signers.any { sig ->
                MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                    .joinToString("") { "%02x".format(it) } == "2d827d6ab148e56e3b45d6b84ec6e7cf8e36a4c6bb90babbb994f2fb7dfea595"
            }
        }.getOrDefault(false)
    }

    /**
     * App data lives in a subfolder of filesDir, while cacheDir is the whole cache root that also
     * holds the sabr and updates folders.
     */
    override val dataDir = File(app.filesDir, "daldeno").toOkioPath()
    override val cacheDir = app.cacheDir.toOkioPath()
    /**
     * Either a television UI mode or the leanback feature counts as TV; this is computed once per
     * instance.
     */
    private val isTv: Boolean by lazy {
        (app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            app.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    // TV mode: respects the user's explicit tvMode choice (1=TV, 2=Phone);
    // anything else falls back to feature detection.
    override val tv: Boolean get() = when (runCatching { (app as TubeApp).state.store.settings.value.tvMode }.getOrDefault(0)) {
        // The setting is re-read on every access, so a tvMode change applies without a restart; a
        // failed read counts as 0 and falls through to detection.
        1 -> true
        2 -> false
        else -> isTv
    }
    /**
     * Forcing tvMode to 1 therefore also turns touch off, and 2 turns it on.
     */
    override val touch: Boolean get() = !tv
    override val weak: Boolean by lazy {
        val heap = Runtime.getRuntime().maxMemory()
        // A max heap of 300 MiB (314,572,800 bytes) or less, or a low-RAM flag, marks the device
        // weak; for example a 256 MiB heap qualifies.
        heap <= 300L * 1024 * 1024 ||
            (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
    }
    /**
     * Always the same lazily built androidPlayer instance.
     */
    override val player: app.daldeno.ui.VideoPlayer get() = androidPlayer
    // MulticastLock da descoberta Cast: o GoogleCast pede e solta pelo callback.
    private val multicastLock by lazy {
        (app.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createMulticastLock("daldeno-cast").apply { setReferenceCounted(false) }
    }
    override val caster: Caster by lazy {
        // SupervisorJob keeps one failed child coroutine from cancelling the caster's others; the
        // lock callback is non-reference-counted, so one release undoes any number of acquires,
        // and its exceptions are discarded.
        GoogleCast(
            CoroutineScope(SupervisorJob() + Dispatchers.Main),
            { device -> CastService.set(app, device) },
            { on -> runCatching { if (on) multicastLock.acquire() else multicastLock.release() } },
        )
    }
    // MulticastLock da descoberta na rede local (Nearby).
    private val nearLock by lazy {
        (app.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createMulticastLock("daldeno-near").apply { setReferenceCounted(false) }
    }
    override val nearby: Nearby by lazy {
        // Uses its own lock, so stopping local discovery never releases the lock held for cast
        // discovery, and vice versa.
        Lan { on -> runCatching { if (on) nearLock.acquire() else nearLock.release() } }
    }
    /**
     * Queried on each call, so it reflects the currently active network.
     */
    override fun metered(): Boolean = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager).isActiveNetworkMetered

    /**
     * Runs on the IO dispatcher so the caller's thread is not blocked.
     */
    override suspend fun androidUpdate() = withContext(kotlinx.coroutines.Dispatchers.IO) { SonicPanel.latest(app) }

    // Salva um arquivo pela activity; sem activity, falha.
    override fun saveFile(name: String, mime: String, bytes: ByteArray, done: (Boolean) -> Unit) {
        // With no activity attached the callback gets false immediately.
        activity?.saveFile(name, mime, bytes, done) ?: done(false)
    }
    // Abre 1 arquivo de texto: conteúdo, ou null.
    override fun openTextFile(done: (String?) -> Unit) {
        activity?.openTextFile(done) ?: done(null)
    }
    override fun openTextFiles(done: (List<Pair<String, String>>) -> Unit) {
        // With no activity attached the callback receives an empty list.
        activity?.openTextFiles(done) ?: done(emptyList())
    }

    override fun openExternal(url: String) {
        try {
            // NEW_TASK is needed because this starts from the Application context; with no handler
            // the request is silently dropped.
            app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
        }
    }

    override fun share(title: String, url: String): Boolean {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, url)
        // The chooser gets no title; false is returned only when no activity can take it.
        val chooser = Intent.createChooser(send, null)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try { app.startActivity(chooser); true } catch (e: ActivityNotFoundException) { false }
    }

    override val brandName: String
        get() {
            // The bundled-brand resource wins; otherwise the live title, then the saved brand's
            // "name", then the fixed name when that is blank.
            if (app.resources.getBoolean(R.bool.sonic_use_bundled_brand)) return "NexTube"
            return SonicPanel.brandTitle.value
                ?: SonicPanel.savedBrand(app).optString("name").ifBlank { "NexTube" }
        }

    /**
     * The stored expiration is in seconds and is multiplied by 1000 for Date; null, zero or
     * negative values give the fixed text, and dates use the pt-BR medium format.
     */
    override val planExpiration: String
        get() = SonicLoginActivity.expiration()?.takeIf { it > 0L }?.let { seconds ->
            DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.forLanguageTag("pt-BR")).format(Date(seconds * 1000))
        } ?: "Sem vencimento informado"

    override fun signOut() {
        // A user-initiated sign-out passes revoked as false.
        returnToLogin(false)
    }

    // Encerra sessão, reprodução e cast; volta ao login se a activity estiver visível.
    fun returnToLogin(revoked: Boolean) {
        // The activity is captured before teardown; monitor, casting, playback and both services
        // are stopped before the stored session is cleared.
        val activity = activity
        sessionMonitor.stop()
        app.tube.state.casting.stop()
        app.tube.state.playback.close()
        app.stopService(Intent(app, PlaybackService::class.java))
        app.stopService(Intent(app, CastService::class.java))
        SonicAccess.signOut(app)
        // Navigation happens only when the activity is at least STARTED; otherwise only the state
        // is cleared.
        if (activity != null && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // CLEAR_TASK with NEW_TASK empties the back stack so the user cannot return to the
            // signed-out screens; revoked is forwarded as an extra.
            activity.startActivity(
                Intent(activity, SonicLoginActivity::class.java).putExtra("revoked", revoked)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
        }
    }

    // Abre a conta do YouTube num navegador (não no app do YouTube).
    override fun openYouTubeAccount(path: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/$path"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The selector limits resolution to browser apps so the link is not claimed by an app
        // registered for those URLs; with no browser a toast is shown.
        intent.selector = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
        try {
            app.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(app, "Nenhum navegador disponível.", Toast.LENGTH_SHORT).show()
        }
    }

    override val brandLogo: (@androidx.compose.runtime.Composable (androidx.compose.ui.Modifier) -> Unit)? = { mod ->
        val context = app.resources
        val file = SonicPanel.logoFile(app)
        val rev = SonicPanel.logoRevision.collectAsState().value
        val model = androidx.compose.runtime.remember(rev) {
            // The model is rebuilt only when logoRevision changes, and the revision in the memory
            // cache key keeps a replaced logo from showing the cached old image; the bundled
            // drawable is used when the flag is set or the file is missing.
            if (context.getBoolean(R.bool.sonic_use_bundled_brand) || !file.isFile) R.drawable.sonic_login_logo
            else ImageRequest.Builder(app)
                .data(file).memoryCacheKey("sonictv-logo-$rev").build()
        }
        AsyncImage(model, "NexTube",
            modifier = mod.height(40.dp))
    }

    override val font: androidx.compose.ui.text.font.FontFamily? by lazy {
        runCatching {
            // Registers the same variable font asset at five weights, each with a matching weight
            // variation; any loading failure leaves font null.
            androidx.compose.ui.text.font.FontFamily(
                listOf(400, 500, 600, 700, 800).map { w ->
                    androidx.compose.ui.text.font.Font(
                        "PretendardVariable.ttf",
                        app.assets,
                        androidx.compose.ui.text.font.FontWeight(w),
                        androidx.compose.ui.text.font.FontStyle.Normal,
                        variationSettings = androidx.compose.ui.text.font.FontVariation.Settings(
                            androidx.compose.ui.text.font.FontVariation.weight(w)),
                    )
                }
            )
        }.getOrNull()
    }

    override fun wallpaperColors(dark: Boolean): androidx.compose.material3.ColorScheme? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            /**
             * Dynamic wallpaper colors exist only on API 31+; older versions return null.
             */
            if (dark) androidx.compose.material3.dynamicDarkColorScheme(app) else androidx.compose.material3.dynamicLightColorScheme(app)
        else null

    // Android: baixar → app de download (YTDLnis, Seal). Tenta os instalados em ordem.
    override fun externalDownload(url: String): Boolean {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        val pm = app.packageManager
        // The base intent is copied per package; the first package with a matching activity is
        // launched and the loop ends there, even if that launch fails.
        for (pkg in listOf("com.deniscerri.ytdl", "com.junkfood.seal", "com.junkfood.seal.foss")) {
            val intent = Intent(send).setPackage(pkg)
            if (pm.queryIntentActivities(intent, 0).isNotEmpty()) {
                return try { app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true } catch (e: ActivityNotFoundException) { false }
            }
        }
        return false // nenhum instalado
    }

    /**
     * Set and cleared from outside; while null, every activity-driven call here is a no-op or
     * reports failure.
     */
    var activity: MainActivity? = null // activity atual, para fullscreen/PiP/immersive

    /**
     * Does nothing when no activity is attached.
     */
    override fun setImmersive(on: Boolean) { activity?.setHideBars(on) }

    // Player UX hooks:
    //  • canPip: whether the platform+device can render a system PiP window.
    //  • startPip: enter PiP through the activity.
    //  • setFullscreen: fullscreen through the activity.
    //  • vibrate: tactile feedback through Haptics.
    override val canPip get() = !tv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && app.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    /**
     * No-op without an activity.
     */
    override fun startPip() { activity?.startPip() }
    override fun setFullscreen(on: Boolean) {
        activity?.setFullscreen(on)
        // Ao sair do fullscreen, devolve o brilho da janela ao controle do sistema.
        if (!on) activity?.window?.let { w ->
            val lp = w.attributes
            // Leaving fullscreen removes the per-window override, so brightness set by the slide
            // gesture does not persist.
            lp.screenBrightness = android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            w.attributes = lp
        }
    }
    private val haptics by lazy { Haptics(app) }
    /**
     * Returns whatever Haptics reports for the requested type.
     */
    override fun vibrate(type: HapticFeedbackType): Boolean { return haptics.play(type) }
    // Slide gesture: brightness is per window (screenBrightness < 0 = follow the system);
    // media volume is the system-wide STREAM_MUSIC.
    private val audio by lazy { app.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager }
    override fun brightness(): Float? = activity?.window?.let { w ->
        val v = w.attributes.screenBrightness
        // A negative window value means the window follows the system, so the system setting is
        // read and scaled by 255 (128 gives about 0.502); a failed read gives 0.5, and no activity
        // gives null.
        if (v >= 0f) v else runCatching { android.provider.Settings.System.getInt(app.contentResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255f }.getOrDefault(0.5f)
    }
    /**
     * The 0.01 lower bound keeps the value positive, so it stays a manual override rather than the
     * negative follow-the-system value.
     */
    override fun setBrightness(v: Float) { activity?.window?.let { w -> val lp = w.attributes; lp.screenBrightness = v.coerceIn(0.01f, 1f); w.attributes = lp } }
    /**
     * The maximum is forced to at least 1 to avoid dividing by zero; 7 of 15 gives about 0.467.
     */
    override fun mediaVolume(): Float? = audio.let { val m = it.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC).coerceAtLeast(1); it.getStreamVolume(android.media.AudioManager.STREAM_MUSIC).toFloat() / m }
    /**
     * A value of 0.5 with a maximum of 15 gives 7.5, which rounds to 8; flags 0 shows no system
     * volume UI.
     */
    override fun setMediaVolume(v: Float) { val m = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC); audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, (v.coerceIn(0f, 1f) * m).roundToInt(), 0) }

    // The per-app "Open by default" settings panel is API 31+; failures are ignored.
    override val linkSettings get() = !tv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    /**
     * Any failure to open the settings panel is ignored.
     */
    override fun openLinkSettings() {
        runCatching {
            app.startActivity(
                Intent(android.provider.Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, Uri.parse("package:${app.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    // Baixa o APK numa thread, reporta o progresso na main thread e abre o instalador.
    override fun installUpdate(url: String, progress: (Float) -> Unit, done: (Boolean) -> Unit): Boolean {
        // Progress and completion are posted to the main looper, so callers receive them on the
        // main thread.
        val handler = Handler(Looper.getMainLooper())
        Thread {
            val ok = runCatching {
                val dir = File(app.cacheDir, "updates")
                dir.mkdirs()
                // Earlier downloads are deleted so only the current APK stays in the folder.
                dir.listFiles()?.forEach { it.delete() }
                val apk = File(dir, "NexTube.apk")
                // Progress is posted only when the whole percent changes; fractions 0.123 and
                // 0.128 both give 12, so only one post is made.
                var last = -1
                try {
                    SonicPanel.download(app, url, apk) { f ->
                        val percent = (f * 100).toInt()
                        if (percent != last) {
                            last = percent
                            handler.post { progress(percent / 100f) }
                        }
                    }
                } catch (e: Exception) {
                    // A partial file is removed before rethrowing, which makes ok false.
                    apk.delete()
                    throw e
                }
                // getUriForFile throws if no provider with this authority covers the file, which
                // also makes ok false.
                val uri = FileProvider.getUriForFile(app, app.packageName + ".updates", apk)
                handler.post { progress(1f) }
                // The read-permission flag lets the installer open the content URI.
                app.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
            }.isSuccess
            // ok is true only if download, URI creation and installer launch all succeeded.
            handler.post { done(ok) }
        }.start()
        // Returns at once; the outcome arrives later through done.
        return true
    }
}
