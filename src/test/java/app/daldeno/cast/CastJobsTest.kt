/*
 * Drives the app's casting and nearby features against a Cast receiver started by CastStubs. The
 * tests cover the dialog listing, a full cast session where each player command must reach the
 * receiver and stopping returns playback to the phone, and a peer on the local network whose pause
 * command, once allowed, pauses the cast. Each wait uses a deadline helper that fails with the
 * name of the step it was waiting for.
 */
package app.daldeno.cast

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import app.daldeno.android.TubeApp
import app.daldeno.engine.Video
import app.daldeno.ui.CastDevice
import app.daldeno.ui.CastDialog
import kotlin.math.abs
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CastStubs
import stubs.Stubs

/** The cast and nearby jobs, run past the access gate on the app's own state (TubeApp: AppState on AndroidPlatform). */
@RunWith(RobolectricTestRunner::class)
class CastJobsTest {
    /**
     * Compose rule used to render CastDialog; only the first test sets content.
     */
    @get:Rule val compose = createComposeRule()
    /**
     * The cast receiver starts first and the main stubs after it; the receiver handle is kept for
     * its player state, received messages and fetch log.
     */
    private val rx = CastStubs.start().also { Stubs.start() }
    /**
     * This is lazy, so the application and its state are fetched at first use, after the stubs in
     * the field above have started.
     */
    private val app by lazy { ApplicationProvider.getApplicationContext<TubeApp>().state }

    /**
     * Unlike idleUntil, this throws with the step's name once 15 s pass, so a stall fails the test
     * at the step that hung.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /**
     * Connects to the receiver on loopback and waits for a session link, then opens a video and
     * waits until both the receiver and the app's player report playing.
     */
    private fun castToStandIn() {
        app.casting.connect(CastDevice(rx.id, rx.name, rx.model, "127.0.0.1", rx.port))
        until("the session") { app.casting.link != null }
        app.playback.open(Video("lumenPrism1", "How a Prism Splits Light", "Lumen Labs"))
        until("the receiver to play") { rx.playerState == "PLAYING" && app.player.state.value.playing }   // the LOAD reply has come back
    }

    @Test fun castDialogListsTheDeviceFound() {
        app.casting.open()
        compose.setContent { CastDialog(app) }
        // Discovery starts with casting.open, and the dialog is given up to 8 s to show a node
        // with the receiver's name.
        compose.waitUntil(8_000) { compose.onAllNodesWithText(rx.name).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun castingLoadsFromCastServerFollowsThePlayerAndStopReturnsToThePhone() {
        castToStandIn()
        // Reads the contentId of the last LOAD message, which is the media URL the receiver was
        // told to fetch.
        val url = rx.got("LOAD").last()["media"]!!.jsonObject["contentId"]!!.jsonPrimitive.content
        // The URL must be on the app's cast server, so the receiver fetches the media through the
        // phone.
        assertTrue(url.startsWith(CastServer.currentBase!!))
        // The receiver's own fetch of that URL must have succeeded with 200.
        assertEquals(200, rx.fetched.first { it.url == url }.code)
        app.player.pause(); until("pause") { rx.playerState == "PAUSED" }
        // seekTo takes milliseconds and the receiver reports seconds: 42_000 ms must appear as 42
        // s, within half a second.
        app.player.seekTo(42_000); until("seek") { abs(rx.position() - 42) < 0.5 }
        // A player volume of 0.5 must appear as level 0.5 on the receiver.
        app.player.setVolume(0.5f); until("volume") { rx.level == 0.5 }
        app.player.play(); until("play") { rx.playerState == "PLAYING" }
        app.casting.stop()
        // After stop, the player's target is its local player again, as the same instance.
        assertSame(app.player.local, app.player.target.value)
        // The receiver must get a STOP message carrying a session id.
        until("the receiver app to stop") { rx.got("STOP").any { it.containsKey("sessionId") } }
    }

    @Test fun aNearbyPeerIsAllowedAndItsPausePausesThePlayer() {
        castToStandIn()
        // Bound before the app's Lan: a unicast to the shared port reaches the socket bound last.
        val peer = Lan().apply { start("peer0001", "Peer PC", "pc") { _, _, _ -> } }
        // Nearby is switched on in settings and then synced in, so the app and the peer can
        // discover each other.
        app.store.settings.update { it.copy(nearby = true) }
        app.near.sync(true)
        until("the peers to see each other") { app.near.devices.value.any { it.id == "peer0001" } && peer.devices.value.isNotEmpty() }
        peer.send(peer.devices.value.first(), mapOf("c" to "pause"))
        // An unallowed peer's command waits while the app asks; asking holds the peer's id first.
        until("the allow prompt") { app.near.asking?.first == "peer0001" }
        app.near.answer(true)
        // Allowing stores the peer's id in nearAllowed, and the waiting pause is then carried out.
        assertTrue("peer0001" in app.store.settings.value.nearAllowed)
        until("pause") { rx.playerState == "PAUSED" && !app.player.state.value.playing }
        // Stops the peer socket, nearby and the cast session so none of them outlasts the test.
        peer.stop(); app.near.sync(false); app.casting.stop()
    }
}
