package app.daldeno.data

import okio.Path.Companion.toOkioPath
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TransferTest {
    @get:Rule val tmp = TemporaryFolder()
    private val c1 = "UC" + "a".repeat(22)
    private val c2 = "UC" + "b".repeat(22)
    private val lib = Library(
        subs = mapOf(c1 to Sub("Tom & <Jerry>", "t1", 5), c2 to Sub("B, \"quoted\"", "")),
        hist = listOf(Meta("aaaaaaaaaaa", "A", "Tom", c1, 60, 7, 9, at = 100)),
        pos = mapOf("aaaaaaaaaaa" to listOf(10L, 60L, 100L)),
        wl = listOf(Meta("bbbbbbbbbbb", "B")), likes = listOf(Meta("ccccccccccc", "C")),
        dislikes = listOf("ddddddddddd"),
        playlists = mapOf("HP1" to PlaylistData("Mine", listOf(Meta("eeeeeeeeeee", "E")))),
        groups = listOf(SubGroup("G", listOf(c1))),
    )
    private fun roundTrip(format: String) = Transfer.parse(Transfer.exportFile(lib, format).second.decodeToString())

    @Test fun ownFormatRoundTrips() {
        val p = roundTrip("daldeno")
        assertEquals("daldeno", p.format)
        assertEquals(lib.subs.mapValues { it.value.copy(at = 0) }, p.subs)
        assertEquals(lib.hist, p.hist); assertEquals(lib.wl, p.wl); assertEquals(lib.likes, p.likes)
        assertEquals(lib.dislikes, p.dislikes); assertEquals(lib.pos, p.pos)
        assertEquals(listOf("Mine" to lib.playlists["HP1"]!!.items), p.playlists)
        assertEquals(listOf("G" to listOf(c1)), p.groups)
    }

    @Test fun opmlCsvInvidiousRoundTrip() {
        val o = roundTrip("opml")
        assertEquals("opml", o.format); assertEquals(lib.subs.mapValues { it.value.name }, o.subs.mapValues { it.value.name })
        val c = roundTrip("csv")
        assertEquals("csv", c.format); assertEquals(setOf(c1, c2), c.subs.keys)
        assertEquals("Tom & <Jerry>", c.subs[c1]!!.name)
        val i = roundTrip("invidious")
        assertEquals("invidious", i.format); assertEquals(setOf(c1, c2), i.subs.keys)
        assertEquals(listOf("aaaaaaaaaaa"), i.hist.map { it.id })
        assertEquals(listOf("Mine" to listOf(Meta("eeeeeeeeeee"))), i.playlists)
    }

    @Test fun otherAppsAndTakeout() {
        val np = Transfer.parse("""{"app_version":"0.26","subscriptions":[{"service_id":0,"url":"https://www.youtube.com/channel/$c1","name":"N"}]}""")
        assertEquals("newpipe", np.format); assertEquals("N", np.subs[c1]!!.name)
        val ft = Transfer.parse("""{"videoId":"aaaaaaaaaaa","title":"A","author":"X","authorId":"$c1","lengthSeconds":60,"timeWatched":1700000000000}
{"playlistName":"Fav","videos":[{"videoId":"bbbbbbbbbbb","title":"B","timeAdded":1700000000}]}
{"_id":"x","${"$$"}deleted":true}""")
        assertEquals("freetube", ft.format); assertEquals(1700000000L, ft.hist.single().at)
        assertEquals("Fav", ft.playlists.single().first)
        val ftSubs = Transfer.parse("""{"subscriptions":[{"id":"$c1","name":"F","thumbnail":"th"}]}""")
        assertEquals("freetube", ftSubs.format); assertEquals(Sub("F", "th"), ftSubs.subs[c1])
        val th = Transfer.parse("""[{"header":"YouTube","title":"Watched A","titleUrl":"https://www.youtube.com/watch?v=aaaaaaaaaaa","subtitles":[{"name":"Tom","url":"https://www.youtube.com/channel/$c1"}],"time":"2024-01-02T03:04:05Z"}]""")
        assertEquals("takeout-history", th.format)
        assertEquals(Meta("aaaaaaaaaaa", "A", "Tom", c1, at = 1704164645), th.hist.single())
        val html = Transfer.parse("""<div class="content-cell mdl-cell body-1">Watched <a href="https://www.youtube.com/watch?v=aaaaaaaaaaa">A &amp; B</a><br><a href="https://www.youtube.com/channel/$c1">Tom</a></div>""")
        assertEquals("A & B", html.hist.single().title)
        val later = Transfer.parse("Video ID,Playlist Video Creation Timestamp\naaaaaaaaaaa,2024-01-02T03:04:05+00:00\n", "Watch later-videos.csv")
        assertEquals(listOf("aaaaaaaaaaa"), later.wl.map { it.id })
        val liked = Transfer.parse("Video Id,Time Added\nbbbbbbbbbbb,2024-01-02 03:04:05 UTC\n", "Liked videos.csv")
        assertEquals(1704164645L, liked.likes.single().at)
        val pt = Transfer.parse("""{"Music":["$c1",{"id":"$c2"}],"ysc_collection":"x"}""")
        assertEquals("pockettube", pt.format); assertEquals(listOf("Music" to listOf(c1, c2)), pt.groups)
    }

    @Test fun badInputIsEmpty() {
        for (t in listOf("", "hello world", "{broken", "[1,2]", "{\"format\":\"other\"}", "<opml></opml>"))
            assertTrue(t, Transfer.parse(t).empty)
        assertNull(Transfer.parse("just text").format)
    }

    @Test fun mergeIsAdditive() {
        val store = Store(tmp.root.toOkioPath())
        store.subscribe(c1, "Mine", "", true)
        val p = roundTrip("daldeno")
        val r = Transfer.merge(store, p)
        assertEquals(ImportResult("daldeno", 1, 1, 1, 1), r)
        assertEquals("Mine", store.lib.value.subs[c1]!!.name)
        assertEquals(ImportResult("daldeno", 0, 0, 0, 0), Transfer.merge(store, p))
        assertEquals(listOf("G" to listOf(c1)), store.lib.value.groups.map { it.name to it.channels })
    }
}
