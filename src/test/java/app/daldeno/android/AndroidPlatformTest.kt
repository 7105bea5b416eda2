/*
 * Checks, under Robolectric with the stub servers running, how the app's Android platform object
 * answers the UI: its name and data directory, its player, share and open intents, hand-off to an
 * external downloader, media volume, and what happens when no activity is attached. The second
 * test asks for an update directly and through the app state, and expects a snackbar message with
 * no update recorded.
 */
package app.daldeno.android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class AndroidPlatformTest {
    /**
     * The init block runs before the property initializers below it, so the stubs are up before
     * the application instance is fetched.
     */
    init { Stubs.start() }

    private val app = ApplicationProvider.getApplicationContext<TubeApp>()
    /**
     * This is a getter, not a stored value, so each use reads the platform the app holds at that
     * moment.
     */
    private val p get() = app.platform

    @Test fun answersWhatTheUiAsks() {
        assertEquals("android", p.name)
        assertEquals(File(app.filesDir, "daldeno").path, p.dataDir.toString())
        assertSame(p.androidPlayer, p.player)
        assertTrue(p.share("Prism", "https://youtu.be/lumenPrism1"))
        // share goes through a chooser, so the started intent's action is the chooser action
        // rather than the send action.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        p.openExternal("https://example.org/a")
        assertEquals("https://example.org/a", shadowOf(app).nextStartedActivity.dataString)
        // No downloader installed: nothing is handed over. With Seal installed it gets the link.
        assertFalse(p.externalDownload("https://youtu.be/lumenPrism1"))
        // Registering a resolver for a send intent aimed at this package is what makes the
        // downloader count as installed; the same call returned false before this.
        val seal = Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.junkfood.seal")
        shadowOf(app.packageManager).addResolveInfoForIntent(seal, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.junkfood.seal"; name = "Seal" }
        })
        assertTrue(p.externalDownload("https://youtu.be/lumenPrism1"))
        assertEquals("com.junkfood.seal", shadowOf(app).nextStartedActivity.`package`)
        p.setMediaVolume(0.5f)
        // The 0.07 tolerance lets mediaVolume return a value near 0.5 rather than exactly 0.5.
        assertEquals(0.5f, p.mediaVolume()!!, 0.07f)
        // Without an activity: no window brightness, and a save or open ends at once.
        assertNull(p.brightness())
        var saved: Boolean? = null
        // The callback has already run with false by the next line, because no activity is
        // attached to show a picker.
        p.saveFile("a.txt", "text/plain", byteArrayOf(1)) { saved = it }
        assertEquals(false, saved)
        // This is only called, not checked, so the test requires only that it returns without
        // throwing.
        p.metered()
    }

    @Test fun updateCheckIsRefusedByThePanel() {
        // The direct update request must throw while the panel refuses it.
        assertThrows(Exception::class.java) { runBlocking { p.androidUpdate() } }
        val s = app.state
        s.checkForUpdates(now = true, quiet = false)
        // checkForUpdates reports back later, so the main looper is pumped until a snackbar
        // appears; with quiet = false the failure is shown rather than silenced.
        idleUntil { s.snackbar.currentSnackbarData != null }
        assertEquals("Não foi possível consultar as atualizações.", s.snackbar.currentSnackbarData?.visuals?.message)
        assertNull(s.update)
    }
}
