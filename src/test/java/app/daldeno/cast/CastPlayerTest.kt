/*
 * Connects a Google Cast link directly to the receiver stub and loads a stream whose format URLs
 * the media host will refuse. It then checks that the receiver's failed fetch shows up as an error
 * message in the link's state.
 */
package app.daldeno.cast

import app.daldeno.engine.YouTube
import app.daldeno.ui.CastDevice
import app.daldeno.ui.PlayOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CastStubs
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class CastPlayerTest {
    @Test fun mediaTheTvCantFetchEndsInAnError() = runBlocking {
        Stubs.start()
        val rx = CastStubs.start()
        // The link gets its own IO scope, separate from the app state.
        val link = GoogleCast(CoroutineScope(Dispatchers.IO)).connect(CastDevice(rx.id, rx.name, rx.model, "127.0.0.1", rx.port))
        val s = YouTube.stream("lumenPrism1")
        // formats the media host refuses (unknown itags)
        val broken = s.copy(video = s.video.map { it.copy(url = it.url.replace("itag=", "itag=9")) },
            audio = s.audio.map { it.copy(url = it.url.replace("itag=", "itag=9")) })
        link.load(broken, PlayOptions())
        // Polls every 50 ms until the link reports an error, and fails with a timeout after 10 s.
        withTimeout(10_000) { while (link.state.value.error == null) delay(50) }
        assertEquals("The TV couldn't play this video", link.state.value.error)
        // The receiver's fetch log must show a 404 from the media host, the failure behind the
        // error.
        assertTrue(rx.fetched.any { it.code == 404 })
        link.disconnect()
    }
}
