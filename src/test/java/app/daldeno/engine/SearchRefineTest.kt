/*
 * Checks SearchRefine, which filters and sorts a result list against a fixed clock, and its ago
 * parser, which turns relative age labels in several languages into seconds.
 */
package app.daldeno.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class SearchRefineTest {
    private val now = 1_000_000_000L
    private val items = listOf(
        Video("a", "A", views = 500, publishedText = "2 days ago"),
        Channel("UCc", "not a video"),
        Video("b", "B", viewsText = "No views", publishedAt = now - 60),
        Video("c", "C", views = 5_000, publishedText = "vor 3 Stunden"),
        Video("d", "D", publishedText = "someday"),
    )

    @Test fun filterAndSortTheShownResults() {
        // With no filter or sort, the same list instance comes back.
        assertSame(items, SearchRefine().apply(items, now))
        // b's "No views" counts as zero, while d, which has no count, and the channel are dropped.
        assertEquals(listOf("a", "b"), SearchRefine(maxViews = 500).apply(items, now).map { it.id })
        assertEquals(listOf("a", "c"), SearchRefine(minViews = 500).apply(items, now).map { it.id })
        // Unknown counts and ages sort last, in their incoming order.
        assertEquals(listOf("b", "a", "c", "d"), SearchRefine(sort = 1).apply(items, now).map { it.id })
        // a at 172,800 s comes first, then c, then b at 60 s, with d's unparsable age last.
        assertEquals(listOf("a", "c", "b", "d"), SearchRefine(sort = 2).apply(items, now).map { it.id })
        // Only a and c have at least one view.
        assertEquals(2, SearchRefine(sort = 2, minViews = 1).count)
    }

    @Test fun ageLabels() {
        assertEquals(172_800L, SearchRefine.ago("2 days ago"))
        // A year is 31,536,000 s, a month 2,592,000 s and a week 604,800 s.
        assertEquals(3 * 31_536_000L, SearchRefine.ago("hace 3 años"))
        assertEquals(2 * 2_592_000L, SearchRefine.ago("2 месяца назад"))
        assertEquals(5 * 604_800L, SearchRefine.ago("5週間前"))
        // Short Latin stems match whole tokens only.
        assertEquals(2 * 2_592_000L, SearchRefine.ago("2 ay önce"))
        assertNull(SearchRefine.ago("2 ayar"))
        assertNull(SearchRefine.ago("just now"))
    }
}
