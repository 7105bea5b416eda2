package app.daldeno.android

import android.Manifest
import android.app.PictureInPictureParams
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.view.OrientationEventListener
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.daldeno.engine.Video
import app.daldeno.engine.YouTube
import app.daldeno.engine.sabrCheck
import app.daldeno.ui.App
import app.daldeno.ui.AppState
import app.daldeno.ui.Screen
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The single Android activity: hosts the Compose UI for the app-wide [AppState]
 * (lives in the application graph) and wires up the system bits — back routing,
 * picture-in-picture, file saving and opening, and the media session controller.
 */
class MainActivity : ComponentActivity() {
    private val state: AppState get() = tube.state
    // Held for the activity's lifetime and released in onDestroy.
    private var controller: ListenableFuture<MediaController>? = null

    /**
     * Holds the bytes and callback between the picker launch and its result. If it is null when a
     * result arrives (for example after the activity was recreated), the result is dropped and no
     * callback runs.
     */
    private var pendingSave: Pair<ByteArray, (Boolean) -> Unit>? = null
    private val saver =
        registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
            val pending = pendingSave ?: return@registerForActivityResult
            // Cleared before calling back, so a callback that starts another save keeps its own
            // pending entry.
            pendingSave = null
            if (uri == null) return@registerForActivityResult pending.second(false)
            // A null stream (the `!!`) or any write error makes `ok` false instead of throwing.
            val ok = runCatching { contentResolver.openOutputStream(uri)!!.use { it.write(pending.first) } }.isSuccess
            pending.second(ok)
        }

    /** Writes bytes to a user-chosen SAF document (e.g. a downloaded clip). */
    fun saveFile(name: String, mime: String, bytes: ByteArray, done: (Boolean) -> Unit) {
        pendingSave = bytes to done
        saver.launch(name)
    }

    private var pendingOpen: ((String?) -> Unit)? = null
    private val opener =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            val done = pendingOpen ?: return@registerForActivityResult
            pendingOpen = null
            // Cancelling and a file that fails to open or read both hand null to the caller. The
            // bytes are decoded as UTF-8.
            done(uri?.let { runCatching { contentResolver.openInputStream(it)!!.use { s -> s.readBytes().toString(Charsets.UTF_8) } }.getOrNull() })
        }

    /** Lets the user pick a file and hands its text to [done] (null if cancelled). */
    fun openTextFile(done: (String?) -> Unit) {
        pendingOpen = done
        opener.launch(arrayOf("*/*"))
    }

    /** Lets the user pick several files; hands each `(name, text)` to [done]. */
    fun openTextFiles(done: (List<Pair<String, String>>) -> Unit) {
        pendingOpenMany = done
        openerMany.launch(arrayOf("*/*"))
    }

    private var pendingOpenMany: ((List<Pair<String, String>>) -> Unit)? = null
    private val openerMany =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            val done = pendingOpenMany ?: return@registerForActivityResult
            pendingOpenMany = null
            // A file that fails to read is skipped, so the list may be shorter than the selection.
            // A missing display name falls back to a blank name rather than dropping the file.
            val out = uris.mapNotNull { uri ->
                runCatching {
                    val name = contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: ""
                    val text = contentResolver.openInputStream(uri)!!.use { s -> s.readBytes().toString(Charsets.UTF_8) }
                    name to text
                }.getOrNull()
            }
            done(out)
        }

    /** Asks for the notification permission so the playback notification can show. */
    private val askNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    /**
     * Releases an orientation lock once the phone is physically held the way it is
     * locked (with device auto-rotate on): a sensor-landscape lock is lifted when held
     * landscape, a sensor-portrait lock when held upright.
     */
    private val tilt by lazy {
        object : OrientationEventListener(this) {
            override fun onOrientationChanged(o: Int) {
                if (o == ORIENTATION_UNKNOWN) return
                // Side-held is 60–120° or 240–300°; upright is within 30° of 0. Angles in between
                // (for example 45°) count as neither, so a small wobble never releases a lock.
                val landDev = o in 60..120 || o in 240..300
                val portrait = o <= 30 || o >= 330
                // With device auto-rotate off, the lock is always kept.
                if (!autoRotate()) return
                when (requestedOrientation) {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ->
                        if (landDev) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ->
                        if (portrait) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate. Without the return, the UI, media controller and intent
        // handling would still be set up for an activity that is finishing.
        if (!SonicLoginActivity.isAuthenticated()) {
            startActivity(Intent(this, SonicLoginActivity::class.java))
            finish()
            return
        }
        tube.platform.activity = this
        // No UI language chosen yet: default to Portuguese.
        if (state.store.settings.value.lang.isEmpty()) {
            state.store.settings.update { s -> s.copy(lang = "pt") }
        }

        // Keep the PiP params (auto-enter) in step with playback on Android 12+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            lifecycleScope.launch {
                // The combined values are ignored; each emission only triggers rebuilding the PiP
                // params. snapshotFlow compares the list by equality, so it emits only on a real
                // change.
                combine(
                    state.player.state.map { it.playing }.distinctUntilChanged(),
                    snapshotFlow {
                        listOf(state.playback.video?.id, state.playback.music, state.playback.withVideo, state.casting.link != null)
                    },
                ) { _, _ -> }.collect {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) runCatching { setPictureInPictureParams(pipParams()) }
                }
            }
        }

        setContent {
            // Edge-to-edge: the UI draws over the system bars, so keep content clear of
            // them via the safe-drawing insets, except in fullscreen and PiP.
            Box(
                modifier = if (state.fullscreen || state.pip) Modifier.fillMaxSize() else Modifier.fillMaxSize().safeDrawingPadding(),
            ) { App(state) }
        }
        // Inside the app, Back walks the in-app stack instead of leaving the Activity;
        // at the root the task just goes to the background.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // state.back() returns false at the root of the in-app stack.
            override fun handleOnBackPressed() { if (!state.back()) moveTaskToBack(true) }
        })
        // Bridge Activity to the shared MediaSession of the playback service.
        controller = MediaController.Builder(this, SessionToken(this, ComponentName(this, PlaybackService::class.java))).buildAsync()
        // On Android 13+ the playback notification needs the POST_NOTIFICATIONS
        // permission, or the notification (and its controls) never appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !state.platform.tv) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Resolve the URL/id this activity was launched with (VIEW or SEND).
        handle(intent)
    }

    // A new Intent arrives here when the activity is already running, rather than
    // re-running onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /**
     * Resolves an inbound URL (Android share-sheet VIEW/SEND) and opens it: videos go
     * straight to the watch screen, channels/playlists to their pages. Fire-and-forget.
     * Debuggable builds also accept a `th_sabrcheck` extra that runs a logged check.
     */
    private fun handle(i: Intent?) {
        val check = i?.getStringExtra("th_sabrcheck")
        // The named infix `and` binds tighter than `!=`, so this tests the debuggable bit. In
        // other builds the extra is ignored and normal URL handling runs.
        if (check != null && applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            state.scope.launch(Dispatchers.IO) { sabrCheck(check) { s -> Log.i("THSABR", s) } }
            return
        }
        val raw = when (i?.action) {
            Intent.ACTION_VIEW -> i.dataString
            Intent.ACTION_SEND -> i.getStringExtra(Intent.EXTRA_TEXT)
            else -> null
        } ?: return
        val url = Regex("""https?://\S+""").find(raw)?.value ?: return
        state.scope.launch {
            // A failed or null resolve opens nothing, and kinds other than the three below are
            // ignored.
            val hit = runCatching { YouTube.resolve(url) }.getOrNull() ?: return@launch
            when (hit.first) {
                "video" -> state.watch(Video(id = hit.second, title = ""))
                "channel" -> state.go(Screen.Channel(hit.second))
                "playlist" -> state.go(Screen.Playlist(hit.second))
            }
        }
    }

    // Fullscreen locks to sensor landscape; otherwise phones lock to sensor portrait
    // while large screens are left unspecified.
    fun setFullscreen(on: Boolean) {
        full = on
        // Bars show only when neither fullscreen nor hide-bars is on. Both flags are kept so that
        // clearing one does not show the bars while the other still applies.
        bars(!on && !immersive)
        // TV keeps its orientation.
        if (state.platform.tv) return
        // 600dp smallest width is the large-screen threshold, the same one onConfigurationChanged
        // uses.
        val big = resources.configuration.smallestScreenWidthDp >= 600
        requestedOrientation = if (on) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else if (big) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }
    private var full = false
    private var immersive = false
    fun setHideBars(on: Boolean) { immersive = on; bars(!on && !full) }
    private fun bars(show: Boolean) {
        val wic = WindowCompat.getInsetsController(window, window.decorView)
        if (show) wic.show(WindowInsetsCompat.Type.systemBars())
        else { wic.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE; wic.hide(WindowInsetsCompat.Type.systemBars()) }
    }

    /** Whether the device's own auto-rotate is on. */
    private fun autoRotate() =
        android.provider.Settings.System.getInt(contentResolver, android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1

    // Start: recheck the login, then check for updates, fetch the brand and refresh sync.
    override fun onStart() {
        super.onStart()
        // onCreate may already have finished and started login; this avoids a second launch.
        if (isFinishing) return
        if (!SonicLoginActivity.isAuthenticated()) {
            // Clearing the task means Back cannot return to this activity once the session is
            // revoked.
            startActivity(
                Intent(this, SonicLoginActivity::class.java)
                    .putExtra("revoked", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
            finish()
            return
        }
        tube.platform.sessionMonitor.wake()
        state.checkForUpdates(entering = true)
        lifecycleScope.launch(Dispatchers.IO) { runCatching { SonicPanel.fetchBrand(applicationContext) } }
        state.sync.refreshSoon()
    }

    override fun onResume() {
        super.onResume()
        // Watch the device tilt so orientation locks can be released (not on TV).
        if (!SonicLoginActivity.isAuthenticated()) return
        if (!state.platform.tv && tilt.canDetectOrientation()) tilt.enable()
    }
    override fun onPause() { tilt.disable(); super.onPause() }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Phones only: turning to landscape on the watch screen enters fullscreen
        // (if enabled in settings); turning back to portrait leaves it.
        if (state.pip || state.platform.tv) return
        val land = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Large screens never auto-enter or auto-leave fullscreen.
        if (newConfig.smallestScreenWidthDp >= 600) return
        if (land && state.store.settings.value.rotateFull && !state.fullscreen &&
            state.current is Screen.Watch && state.playback.video != null) {
            // Sets state directly instead of going through setFullscreen. This requests no
            // orientation lock but keeps `full` in step.
            state.fullscreen = true; full = true; bars(false)
        } else if (!land && state.fullscreen) {
            state.fullscreen = false
            full = false
            bars(!immersive)
        }
    }

    /**
     * Volume up/down drives the *connected* cast receiver, not the phone. Otherwise
     * the volume keys keep their default behaviour.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val link = state.casting.link
        if (link != null && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Each press moves the volume by 0.05 (0.50 becomes 0.55). Returning true consumes the
            // key, so the phone's own volume stays put.
            link.setVolume(link.state.value.volume + 0.05f); return true
        }
        if (link != null && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            link.setVolume(link.state.value.volume - 0.05f); return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /** A video is on (playing, not casting) and it isn't an audio-only music track. */
    private fun watchingVideo(): Boolean =
        state.playback.video != null && state.casting.link == null &&
            state.player.state.value.playing && !(state.playback.music && !state.playback.withVideo)

    // Same aperture for every entry point (manual button, leaving the app, and
    // re-applying on playback changes).
    internal fun pipParams(): PictureInPictureParams =
        PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .apply {
                // Auto-enter PiP only while a video is actually playing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setAutoEnterEnabled(watchingVideo())
                    setSeamlessResizeEnabled(true)
                }
            }
            .build()

    /** Enters picture-in-picture from the in-app player. */
    fun startPip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) runCatching { enterPictureInPictureMode(pipParams()) }
    }

    // Enters PiP when the user leaves the app while a video is playing.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (watchingVideo() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching { enterPictureInPictureMode(pipParams()) }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // state.pip removes the safe-drawing padding and keeps playback running in onStop.
        state.pip = isInPictureInPictureMode
    }

    override fun onStop() {
        super.onStop()
        // Persist the store, and pause playback unless background play, PiP or
        // music keeps it going.
        if (SonicLoginActivity.isAuthenticated()) {
            state.store.flush()
            // Playback pauses only when background play is off, PiP is not showing and the track
            // is not music.
            if (!state.store.settings.value.backgroundPlay && !state.pip && !state.playback.music) state.platform.player.pause()
        }
    }
    /**
     * platform.activity is cleared only if it still points here, so a newer activity's reference
     * survives. The controller future is released here, matching its creation in onCreate.
     */
    override fun onDestroy() { if (tube.platform.activity === this) tube.platform.activity = null; tube.platform.sessionMonitor.wake(); controller?.let { MediaController.releaseFuture(it) }; super.onDestroy() }
}
