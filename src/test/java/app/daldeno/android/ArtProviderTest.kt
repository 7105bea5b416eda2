/*
 * Checks that the art content provider serves a video's thumbnail through a content URI, with the
 * same bytes the stub image host returns. It also checks that the provider's cache in cacheDir/art
 * is held at 400 JPEG files by dropping the oldest, and that it refuses an invalid id.
 */
package app.daldeno.android

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.Media
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class ArtProviderTest {
    init { Stubs.start() }

    @Test fun servesThumbnailsAndKeepsItsCacheBound() {
        val app = ApplicationProvider.getApplicationContext<TubeApp>()
        // Registers the provider under the authority that ArtProvider.uri builds its URIs with, so
        // the content resolver can reach it.
        Robolectric.setupContentProvider(ArtProvider::class.java, "app.daldeno.art")
        val dir = File(app.cacheDir, "art").apply { mkdirs() }
        // Fills the cache to its cap with 400 one-byte files whose modification times rise with
        // the index, so old0.jpg is the oldest.
        repeat(400) { File(dir, "old$it.jpg").apply { writeBytes(byteArrayOf(1)); setLastModified(1_000_000L + it) } }
        val uri = ArtProvider.uri(app, "lumenPrism1")
        assertEquals("content://app.daldeno.art/lumenPrism1.jpg", uri.toString())
        val bytes = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals(Media.image("/vi/lumenPrism1/mqdefault.jpg").body, bytes)
        // The newest 400 stay: the oldest one made way for the new thumbnail.
        assertEquals(400, dir.listFiles { f -> f.name.endsWith(".jpg") }!!.size)
        assertFalse(File(dir, "old0.jpg").exists())
        // An id that the provider does not accept is refused with FileNotFoundException instead of
        // being fetched.
        assertThrows(FileNotFoundException::class.java) {
            app.contentResolver.openInputStream(Uri.parse("content://app.daldeno.art/not-an-id.jpg"))
        }
    }
}
