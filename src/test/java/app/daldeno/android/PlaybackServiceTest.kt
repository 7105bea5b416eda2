/*
 * Checks the media playback service and the car browsing tree. Without access, the service gives
 * no session and stops itself. The test then builds a library session over the app's ExoPlayer,
 * wrapped in CarPlayer and CarLibrary. It walks the root, library and watch-later nodes, a search
 * and a resumption request, and ends with a media item set by the car, which must open in the
 * app's playback state.
 */
package app.daldeno.android

import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession
import androidx.test.core.app.ApplicationProvider
import app.daldeno.engine.Video
import com.google.common.util.concurrent.ListenableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    init { Stubs.start() }

    private val app = ApplicationProvider.getApplicationContext<TubeApp>()
    /**
     * This controller identity is passed to every callback as the caller.
     */
    private val car = MediaSession.ControllerInfo.createTestOnlyControllerInfo("car", 0, 0, 0, 0, false, Bundle())

    /**
     * Media3 callbacks answer with futures, so the main looper is pumped until the future is done
     * before get() is called, so get never blocks.
     */
    private fun <T> await(f: ListenableFuture<T>): T { idleUntil { f.isDone }; return f.get() }

    @Test fun sessionStaysBehindTheGateAndTheCarTreeComesFromTheApp() {
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        // There is no access grant here, so onGetSession returns null and the service stops
        // itself.
        assertNull(service.onGetSession(car))
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Behind the gate: the session onCreate builds, over the app's player.
        val lib = CarLibrary(app)
        val session = MediaLibrarySession.Builder(app, CarPlayer(app, app.platform.androidPlayer.exo, lib), lib).build()
        // Adds one video to the watch-later list (key wl) through the app store, so the WL node
        // has exactly one child.
        app.state.store.setInList("wl", Video("lumenOrbit2", "Why Orbits Are Ellipses"), true)
        // Fetches page 0 with up to 100 children under the given parent and keeps only their media
        // ids.
        fun ids(parent: String) = await(lib.onGetChildren(session, car, parent, 0, 100, null)).value!!.map { it.mediaId }
        assertEquals("DaldeNo", await(lib.onGetLibraryRoot(session, car, null)).value!!.mediaMetadata.title)
        assertEquals(listOf("home", "subs", "history", "library"), ids(CarLibrary.ROOT))
        assertEquals(listOf("wl", "likes", "offline"), ids(CarLibrary.LIBRARY))
        // Child ids take the form list|videoId, here the wl list key joined to the video id.
        assertEquals(listOf("wl|lumenOrbit2"), ids(CarLibrary.WL))
        val hits = await(lib.onGetSearchResult(session, car, "prism", 0, 10, null)).value!!
        assertEquals("search|lumenPrism1", hits.first().mediaId)
        // The artwork points at the art provider's content URI for the video id.
        assertEquals("content://app.daldeno.art/lumenPrism1.jpg", hits.first().mediaMetadata.artworkUri.toString())
        // Nothing watched yet: no resumption.
        assertTrue(runCatching { await(lib.onPlaybackResumption(session, car)) }.isFailure)
        // The car picks a hit: the app's own playback opens it.
        session.player.setMediaItem(MediaItem.Builder().setMediaId("search|lumenPrism1").build())
        // Setting the item on the session's player is enough to open the video in the app's
        // playback, under the id after the bar.
        assertEquals("lumenPrism1", app.state.playback.video?.id)
        session.release()
    }
}
