/*
 * Runs the YouTube, Music, SponsorBlock, Dislikes and Remote calls against the services Stubs
 * starts, checking parsed fields, manifest building and paging. Net and ServerVideo hold
 * process-wide state. streamThroughTheOwnServer changes ServerVideo and resets it in a finally
 * block, so the other tests keep the default route.
 */
package app.daldeno.engine

import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import stubs.Stubs

/** The engine's jobs end to end against the stand-in services, reached through Net's setting. */
class JobsTest {
    /**
     * JUnit builds one instance per test, so Stubs.start runs before each test's first request.
     */
    init { Stubs.start() }

    @Test fun search() = runBlocking {
        val v = YouTube.search("prism light", YouTube.Filter.VIDEOS).items.single() as Video
        assertEquals(listOf("lumenPrism1", "Lumen Labs", "UCLumenLabsScience00000a"), listOf(v.id, v.author, v.channelId))
        // 253 seconds long with 1,234,567 views.
        assertEquals(253 to 1_234_567L, v.lengthSec to v.views)
        val shorts = YouTube.search("hill", YouTube.Filter.SHORT).items
        // The SHORT filter keeps only ridgeShort2 and marks it as a short.
        assertEquals(listOf("ridgeShort2"), shorts.map { it.id }); assertTrue((shorts[0] as Video).short)
    }

    @Test fun streamPlaysAsDashAndHlsWithCaptions() = runBlocking {
        val s = YouTube.stream("lumenPrism1")
        // The stream comes from the VISIONOS client.
        assertEquals("VISIONOS" to "How a Prism Splits Light", s.client to s.title)
        // With h264 allowed, the DASH manifest holds itag 134.
        assertTrue(Dash.manifest(s, listOf("h264")).contains("<Representation id=\"134\""))
        val f = Hls.video(s).single()
        val ix = f.indexRange!!
        // The Range header asks for the index bytes from first to last, both ends included, and
        // the reply is the sidx data fed to Hls.segments.
        val sidx = Net.client.newCall(Request.Builder().url(f.url).header("Range", "bytes=${ix.first}-${ix.last}").build())
            .execute().use { it.body!!.bytes() }
        // The segment durations add up to two seconds, within 0.1.
        assertEquals(2.0, Hls.segments(f, sidx)!!.sumOf { it.seconds }, 0.1)
        assertNotNull(Storyboard.parse(s.storyboard))
        // The first caption track that is not automatic, fetched in German and parsed by Vtt.
        val lines = Vtt.lines(Net.get(YouTube.captionUrl(s.captions.first { !it.auto }, "de")))
        assertEquals(Vtt.Line(0, 4_000, "[de] How a Prism Splits Light"), lines.first())
        // An unknown id raises YtError of kind UNAVAILABLE instead of returning a stream.
        try { YouTube.stream("nosuchvideo"); fail() } catch (e: YtError) { assertEquals(YtError.Kind.UNAVAILABLE, e.kind) }
    }

    @Test fun streamThroughTheOwnServer() = runBlocking {
        // From here YouTube.stream goes through Stubs.server with its user and password.
        ServerVideo.set(Stubs.server, Stubs.USER, Stubs.PASS)
        try {
            val s = YouTube.stream("kitchBread1")
            assertEquals("server" to "Quiet Kitchen", s.client to s.author)
            // Video URLs are rewritten under the server's companion/videoplayback path.
            assertTrue(s.video.single().url.startsWith(Stubs.server + "/companion/videoplayback?"))
            val head = Net.client.newCall(Request.Builder().url(s.audio.single().url).header("Range", "bytes=0-9").build()).execute()
            // The ranged request for ten bytes answers 206 Partial Content.
            assertEquals(206, head.use { it.code })
            assertEquals("[de] No-Knead Bread in 5 Steps", Vtt.lines(Net.get(YouTube.captionUrl(s.captions.single(), "de"))).first().text)
        } finally {
            // Clearing all three values returns later tests to the default route.
            ServerVideo.set("", "", "")
        }
    }

    @Test fun watchPageDetails() = runBlocking {
        val d = YouTube.details("lumenPrism1")
        assertEquals(listOf("How a Prism Splits Light", "Lumen Labs", "UCLumenLabsScience00000a", "30.9K"),
            listOf(d.title, d.author, d.channelId, d.likesText))
        // Chapter starts in milliseconds: 0:00, 1:05, 2:40 and 3:50.
        assertEquals(listOf(0L, 65_000L, 160_000L, 230_000L), d.chapters.map { it.startMs })
        // The heatmap has 100 points.
        assertTrue(d.related.isNotEmpty() && d.commentsToken != null && d.heat.points.size == 100)
        val more = YouTube.browseMore(d.relatedNext!!).items
        // The next page of related items shares no id with the first.
        assertTrue(more.isNotEmpty() && more.none { m -> d.related.any { it.id == m.id } })
        val first = YouTube.comments(d.commentsToken!!)
        // The first comments page holds five items, each mentioning the video title and naming a
        // channel.
        assertEquals(5, first.items.size)
        assertTrue(first.items.all { it.text.contains("How a Prism Splits Light") && it.channelId.isNotEmpty() })
        val last = YouTube.comments(first.next!!)
        assertTrue(last.items.isNotEmpty() && last.items.none { m -> first.items.any { it.id == m.id } })
        assertEquals(null, last.next) // a thread's replies token is no next page
    }

    @Test fun channelsTopicsAndSubscriptionFeed() = runBlocking {
        val c = YouTube.channel("UCLumenLabsScience00000a")
        assertEquals(listOf("Lumen Labs", "@lumenlabs"), listOf(c.name, c.handle))
        assertTrue(c.tabs.any { it.kind == "videos" } && c.shelves.items.isNotEmpty())
        val (videos, _) = YouTube.channelVideos("UCLumenLabsScience00000a")
        // channelVideos returns a pair whose first part is the list of three uploads.
        assertTrue(videos.all { it.author == "Lumen Labs" } && videos.size == 3)
        // Every feed entry carries a publish time above zero.
        assertTrue(YouTube.feed("UCLumenLabsScience00000a").all { it.publishedAt > 0 })
        assertEquals(listOf("kitchShort1"), YouTube.channelShorts("UCQuietKitchenCooking00b").map { it.id })
        assertTrue(YouTube.channel("UCtFRv9O2AHqOZjjynzrv-xg", null).items.items.isNotEmpty())
    }

    @Test fun links() = runBlocking {
        // The t parameter is ignored, and the short link resolves to the video id.
        assertEquals("video" to "lumenPrism1", YouTube.resolve("https://youtu.be/lumenPrism1?t=3"))
        assertEquals("playlist" to "PLx", YouTube.resolve("https://www.youtube.com/playlist?list=PLx"))
        assertEquals("channel" to "UCLumenLabsScience00000a", YouTube.resolve("https://www.youtube.com/channel/UCLumenLabsScience00000a"))
        // A host outside YouTube gives null.
        assertNull(YouTube.resolve("https://example.com/about"))
    }

    @Test fun music() = runBlocking {
        val r = Music.search("harbor lights")
        // The search returns one album and three songs in order.
        assertEquals("MPREb_NovaHarborLights01", r.albums.single().id)
        assertEquals(listOf("Harbor Lights", "Low Tide", "Driftwood"), r.songs.map { it.title })
        assertEquals("Nova Tide", Music.album("MPREb_NovaHarborLights01").artist)
    }

    @Test fun sponsorSegmentsDislikesAndReleases() = runBlocking {
        assertEquals(listOf("sponsor", "poi_highlight", "outro"), SponsorBlock.segments("lumenPrism1", emptyList()).map { it.category })
        // The vote counts come from the Dislikes service; 30,864 likes matches the 30.9K shown on
        // the watch page.
        assertEquals(Dislikes.Votes(30_864, 1_371), Dislikes.votes("lumenPrism1"))
        assertEquals(listOf("1.4.0", "1.3.2"), Remote.releaseNotes()!!.map { it.version })
        // The 1.4.0 release is newer than 1.3.2, and its asset ending in .apk is offered.
        assertEquals("daldeno-1.4.0.apk", Remote.newerRelease("app-v", "1.3.2", ".apk")!!.download!!.substringAfterLast('/'))
        // An equal version gives no release.
        assertNull(Remote.newerRelease("app-v", "1.4.0", ".apk"))
    }
}
