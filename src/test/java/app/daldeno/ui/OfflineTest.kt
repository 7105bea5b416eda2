/*
 * Saves videos offline through App(state) and checks the saved files and the Downloads screen. It
 * also covers playback with Stubs down, export to one file, removal, channel auto-save and
 * recovery from an expiring media URL. save starts a 360p download directly and waits until
 * app.offline has the video. close puts Stubs and Media back to normal after each test, so a
 * downed server or expiring URLs do not carry over.
 */
package app.daldeno.ui

import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.exoplayer.MediaExtractorCompat
import androidx.test.core.app.ApplicationProvider
import app.daldeno.android.TubeApp
import app.daldeno.engine.Sys
import app.daldeno.engine.Video
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo

/** Offline saving through App(state), behind the access gate, on the video-service stand-in's media. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var app: AppState

    @Before fun open() { app = openApp(rule) }

    @After fun close() {
        stubs.Stubs.down(false)
        stubs.Media.expireAfterOneRange(false)
    }

    // The main looper runs what the app posts to it (Dispatchers.Main) while the test waits.
    private fun until(what: () -> Boolean) = rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); what() }
    private fun tap(text: String) {
        until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the first match into view when it can, then clicks it.
        rule.onAllNodes(hasText(text)).onFirst().also { runCatching { it.performScrollTo() } }.performClick()
    }
    private fun save(id: String): SavedVideo {
        // Starts the download without the dialog, at height 360.
        rule.runOnIdle { app.offline.start(Video(id, ""), 360) }
        until { app.offline.has(id) }
        // getValue throws if the item is missing, which fails the test.
        return app.offline.saved.value.items.getValue(id)
    }

    @Test fun downloadsTheChosenHeightAndCaptionAndListsItsSize() {
        rule.runOnIdle { app.watch(Video("lumenPrism1", "")) }
        tap("Download")   // the watch page's action opens the dialog
        tap("360p · smallest")
        tap("Off")   // the captions picker shows once the video's captions arrived
        // English from the open caption menu, not from elsewhere on the page.
        rule.onNode(hasText("English") and hasAnyAncestor(isPopup())).performClick()
        // The dialog's Download button, not the watch page's action of the same name.
        rule.onNode(hasText("Download") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        until { app.offline.has("lumenPrism1") }
        val s = app.offline.saved.value.items.getValue("lumenPrism1")
        assertEquals(360, s.video.height)
        // A caption file holds at least one cue timing line with -->.
        assertEquals(true, File(app.offline.folder, s.caption!!.file).readText().contains("-->"))
        rule.runOnIdle { app.go(Screen.Downloads) }
        // The row sums up height, caption language and size.
        rule.onNodeWithText("360p · English · 1 MB").assertExists()
    }

    @Test fun playsTheSavedCopyWithTheStubsStopped() {
        save("lumenOrbit2")
        // With Stubs down nothing can be fetched, so playback must come from the saved files.
        stubs.Stubs.down(true)
        rule.runOnIdle { app.go(Screen.Downloads) }
        tap("Why Orbits Are Ellipses")
        // Media read from the saved files: the player buffered some of it.
        until { app.player.state.value.bufferedMs > 0 }
        // The stream reports offline as its client.
        assertEquals("offline", app.playback.stream?.client)
    }

    @Test fun savesAsOneFileHoldingBothTracks() {
        save("kitchBread1")
        val got = CompletableFuture<String?>()
        app.offline.export("kitchBread1", got::complete)
        // Waits up to 20 s for the exported path; the !! fails the test if export reports null.
        val out = File(got.get(20, TimeUnit.SECONDS)!!)
        // The exported file lands in the offline folder.
        assertEquals(File(app.offline.folder), out.parentFile)
        val x = MediaExtractorCompat(ApplicationProvider.getApplicationContext())
        x.setDataSource(out.path)
        // Exactly two tracks, AVC video then AAC audio, in that order.
        assertEquals(listOf("video/avc", "audio/mp4a-latm"), (0 until x.trackCount).map { x.getTrackFormat(it).getString(MediaFormat.KEY_MIME) })
    }

    @Test fun removesFromTheDownloadsMenu() {
        save("ridgeTrail1")
        rule.runOnIdle { app.go(Screen.Downloads) }
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Remove download").performClick()
        // Removal drops the record and the file or folder named by the item's id.
        until { !app.offline.has("ridgeTrail1") && !File(app.offline.folder, "ridgeTrail1").exists() }
        // With nothing saved, Downloads shows its empty text.
        rule.onNodeWithText("Videos you download play here without internet.").assertExists()
    }

    @Test fun autoSaveSavesTheNewestVideoOfAMarkedChannel() {
        val cm = ApplicationProvider.getApplicationContext<TubeApp>().getSystemService(ConnectivityManager::class.java)
        // A connected Wi-Fi network is set as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Marked two days ago: of Lumen Labs' videos only the newest (a day old) came out since.
        rule.runOnIdle { app.store.settings.update { it.copy(autoSave = mapOf("UCLumenLabsScience00000a" to Sys.nowMs() / 1000 - 2 * 86_400)) } }
        rule.mainClock.advanceTimeBy(21_000)   // AutoSaveRunner's first pass comes 20 s after start
        until { app.offline.has("lumenNews03") }
        // Only lumenNews03 is saved; the older videos are not.
        assertEquals(setOf("lumenNews03"), app.offline.saved.value.items.keys)
    }

    @Test fun refetchesAnExpiredUrlAndCompletes() {
        stubs.Media.expireAfterOneRange(true)   // each media URL answers one range of half the file, then 403
        val s = save("novaHarbor1")
        // The saved video matches the media file byte for byte, so the download finished despite
        // the 403 after the first half.
        assertEquals(File(stubs.Stubs.dir, "media/video.mp4").readBytes().toList(),
            File(app.offline.folder, s.video.file).readBytes().toList())
    }
}
