/*
 * Feeds hand-written JSON pages to the parsing helpers and checks the items, links, counts,
 * chapters, heatmap and storyboard frames they yield. The t helper wraps a string as a simpleText
 * object, the shape many text fields take in these pages.
 */
package app.daldeno.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ParseTest {
    private fun t(s: String) = """{"simpleText":"$s"}"""

    @Test fun itemsFromASearchPage() {
        val root = parse("""{"contents":[{"itemSectionRenderer":{"contents":[
          {"videoRenderer":{"videoId":"aaaaaaaaaaa","title":{"runs":[{"text":"Cats "},{"text":"live"}]},
            "ownerText":{"runs":[{"text":"Chan","navigationEndpoint":{"browseEndpoint":{"browseId":"UCx"}}}]},
            "lengthText":${t("1:02:03")},"viewCountText":${t("1,234 views")},"publishedTimeText":${t("3 days ago")},
            "badges":[{"metadataBadgeRenderer":{"style":"BADGE_STYLE_TYPE_MEMBERS_ONLY"}}],
            "channelThumbnailSupportedRenderers":{"thumbnails":[{"url":"//a/s.jpg","width":10},{"url":"//a/b.jpg","width":88}]}}},
          {"videoRenderer":{"videoId":"aaaaaaaaaaa","title":${t("dup")}}},
          {"videoRenderer":{"videoId":"short","title":${t("bad id")}}},
          {"lockupViewModel":{"contentId":"bbbbbbbbbbb","contentType":"LOCKUP_CONTENT_TYPE_VIDEO","metadata":{"lockupMetadataViewModel":{
            "title":{"content":"Dogs"},"metadata":{"contentMetadataViewModel":{"metadataRows":[
              {"metadataParts":[{"text":{"content":"Dog TV"}}]},
              {"metadataParts":[{"text":{"content":"2 weeks ago"}},{"text":{"content":"1.2M views"}}]}]}}}}}},
          {"channelRenderer":{"channelId":"UCc","title":${t("C")},"subscriberCountText":${t("@c")},"videoCountText":${t("5K subscribers")}}},
          {"playlistRenderer":{"playlistId":"PL1","title":${t("P")},"videoCount":"7"}}]}},
          {"continuationItemRenderer":{"continuationEndpoint":{"continuationCommand":{"token":"NEXT"}}}}]}""")
        val items = parseItems(root)
        // The duplicate aaaaaaaaaaa and the item with id "short" are dropped, and the rest keep
        // their order.
        assertEquals(listOf("aaaaaaaaaaa", "bbbbbbbbbbb", "UCc", "PL1"), items.map { it.id })
        val v = items[0] as Video
        // Runs are joined into the title and 1:02:03 becomes 3,723 seconds. The members badge sets
        // members, and the widest channel thumbnail is taken with https: added.
        assertEquals(Video("aaaaaaaaaaa", "Cats live", "Chan", "UCx", 3723, "1,234 views", 1234, "3 days ago",
            members = true, avatar = "https://a/b.jpg"), v)
        val l = items[1] as Video
        // In the lockup the first row gives the author and the second gives the age and then the
        // views, with 1.2M read as 1,200,000.
        assertEquals(listOf("Dog TV", "1.2M views", "2 weeks ago"), listOf(l.author, l.viewsText, l.publishedText))
        assertEquals(1_200_000L, l.views)
        // The subscriberCountText "@c" becomes the handle, and videoCountText becomes the
        // subscriber text.
        assertEquals(Channel("UCc", "C", "", "5K subscribers", "@c"), items[2])
        assertEquals(Playlist("PL1", "P", "", "7", ""), items[3])
        // The continuation token comes from the item after the section.
        assertEquals("NEXT", continuationOf(root))
    }

    @Test fun onlyTheRedirectShimIsUnwrappedFromALink() {
        fun link(url: String) = linkOf(parse("""{"urlEndpoint":{"url":"$url"}}"""))
        // The redirect's q parameter is decoded and returned, and other links are kept as they
        // are.
        assertEquals("https://example.org/a", link("https://www.youtube.com/redirect?event=video_description&q=https%3A%2F%2Fexample.org%2Fa"))
        assertEquals("https://duckduckgo.com/?q=prism", link("https://duckduckgo.com/?q=prism"))
    }

    @Test fun counts() {
        assertEquals(0L, countOf("No views"))
        // Dots group thousands here.
        assertEquals(1_234_567L, countOf("1.234.567 Aufrufe"))
        // With a comma as the decimal mark, 1,5 mil is 1,500.
        assertEquals(1_500L, countOf("1,5 mil visualizações"))
        // 만 means ten thousand, so 1.2만 is 12,000.
        assertEquals(12_000L, countOf("조회수 1.2만회"))
        assertEquals(3_723, secondsOf("1:02:03"))
        // A part that is not a number gives 0.
        assertEquals(0, secondsOf("1:x"))
    }

    @Test fun chaptersNeedThreeRisingLinesFromZero() {
        // Lines before the first time are skipped, and a dash or brackets around the time are
        // accepted.
        assertEquals(listOf(0L, 65_000L, 3_723_000L), chaptersIn("intro\n0:00 Start\n1:05 - Middle\n[1:02:03] End").map { it.startMs })
        // Two lines are too few, a first time of 0:10 does not start at zero, and 2:00 before 1:00
        // does not rise.
        assertTrue(chaptersIn("0:00 a\n1:00 b").isEmpty())
        assertTrue(chaptersIn("0:10 a\n1:00 b\n2:00 c").isEmpty())
        assertTrue(chaptersIn("0:00 a\n2:00 b\n1:00 c").isEmpty())
    }

    @Test fun heatmapAndStoryboard() {
        val marks = (0 until 10).joinToString(",") { """{"startMillis":"${it * 1000}","durationMillis":"1000","intensityScoreNormalized":"${it / 5.0}"}""" }
        val next = parse("""{"frameworkUpdates":{"entityBatchUpdate":{"mutations":[{"payload":{"macroMarkersListEntity":{"markersList":
            {"markerType":"MARKER_TYPE_HEATMAP","markers":[$marks],"markersDecoration":{"timedMarkerDecorations":[{"decorationTimeMillis":7000}]}}}}}]}}}""")
        val h = heatOf(next)
        // Ten markers of 1,000 ms give a span of 10,000 ms, and the peak comes from the decoration
        // time.
        assertEquals(10_000L to 7_000L, h.spanMs to h.peakMs)
        // The last intensity, 9/5 = 1.8, comes out as 1.
        assertEquals(1f, h.points.last())
        // A page without markers gives the empty Heat.
        assertEquals(Heat(), heatOf(parse("{}")))
        val sb = Storyboard.parse("https://i/sb/\$L/\$N.jpg?x=1|48#27#100#10#10#0#default#a|160#90#100#5#5#2000#M\$M#sig")!!
        // The $L and $N placeholders are filled, and the signature is added as sigh.
        assertEquals(Storyboard.Frame("https://i/sb/1/M1.jpg?x=1&sigh=sig", 1, 1), sb.frame(62_000, 0))
    }
}
