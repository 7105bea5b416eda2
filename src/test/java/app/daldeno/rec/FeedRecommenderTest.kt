/*
 * Runs Feed and Recommender against a Store in a fresh temporary folder, with Stubs started in the
 * constructor before any test body. Feed merges the videos of the subscribed channels. Recommender
 * builds the home and shorts lists from that feed and from the store's taste, dislikes and show
 * counts.
 */
package app.daldeno.rec

import app.daldeno.data.Store
import app.daldeno.data.Taste
import app.daldeno.engine.Video
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.Stubs

class FeedRecommenderTest {
    init { Stubs.start() }
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy, so the Store is built inside a test after the TemporaryFolder rule has created its
     * root, since tmp.root throws before that.
     */
    private val store by lazy { Store(tmp.root.toOkioPath()) }
    private val feed by lazy { Feed(store) }
    private val rec by lazy { Recommender(store, feed) }
    private val lumen = "UCLumenLabsScience00000a"
    private val kitchen = "UCQuietKitchenCooking00b"

    @Test fun feedMergesSubscriptionsNewestFirst() = runBlocking {
        store.subscribe(lumen, "Lumen Labs", "lumen.jpg", true); store.subscribe(kitchen, "Quiet Kitchen", "", true)
        val all = feed.all()
        assertTrue(all.map { it.id }.containsAll(listOf("lumenPrism1", "kitchBread1")))
        assertEquals(setOf(lumen, kitchen), all.map { it.channelId }.toSet())
        // Newest first: sorting by publishedAt descending must leave the list unchanged.
        assertEquals(all.sortedByDescending { it.publishedAt }, all)
        assertEquals(all.toSet(), feed.cached().toSet())
        assertTrue(feed.channel("UC" + "0".repeat(22)).isEmpty())
    }

    @Test fun homeFollowsTasteAndDropsBlockedAndRepeats() = runBlocking {
        store.subscribe(lumen, "Lumen Labs", "", true); store.subscribe(kitchen, "Quiet Kitchen", "", true)
        store.taste.update { Taste(ch = mapOf(lumen to 3.0, kitchen to -5.0), hiddenVideos = listOf("lumenNews03")) }
        val home = rec.home(20)
        assertTrue(home.map { it.id }.contains("lumenPrism1"))
        // The weight of -5 keeps every Quiet Kitchen video out, and the hidden video and all
        // shorts stay out too.
        assertTrue(home.none { it.channelId == kitchen || it.id == "lumenNews03" || it.short })
        // A video from a subscribed channel reports the source "sub" with no second part.
        assertEquals("sub" to null, rec.sourceOf("lumenPrism1"))
        store.setInList("dislikes", Video("lumenPrism1", "x"), true)
        assertFalse(rec.home(20).any { it.id == "lumenPrism1" })
    }

    @Test fun videoShownFiveTimesIsDropped() = runBlocking {
        store.subscribe(lumen, "Lumen Labs", "", true)
        // The first five home lists include the video; the sixth, after five showings, does not.
        repeat(5) { assertTrue(rec.home(20).any { it.id == "lumenPrism1" }) }
        assertFalse(rec.home(20).any { it.id == "lumenPrism1" })
    }

    @Test fun shortsComeFromTasteKeywords() = runBlocking {
        store.taste.update { Taste(kw = mapOf("omelette" to 2.0)) }
        val s = rec.shorts(10)
        assertTrue(s.map { it.id }.contains("kitchShort1"))
        // Each short is either flagged short or runs 1 to 180 seconds.
        assertTrue(s.all { it.short || it.lengthSec in 1..180 })
    }
}
