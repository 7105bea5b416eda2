/*
 * Exercises Store over a fresh temporary folder per test, covering subscriptions, history and
 * playback positions, lists, playlists, people with PINs, watch-time stats and reloading from
 * disk. Each test builds its own Store through the store helper, calls mutators, then reads the
 * lib, queue, settings, people and stats values back at once, so those values change before any
 * flush. A non-empty server setting is what makes mutations add entries to the queue; with the
 * default empty server nothing is queued.
 */
package app.daldeno.data

import app.daldeno.engine.Video
import kotlinx.serialization.json.jsonPrimitive
import okio.Path.Companion.toOkioPath
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StoreTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Each call builds a new Store over the same temporary root, which is how the restart test
     * sees what an earlier instance flushed.
     */
    private fun store(server: String = "") = Store(tmp.root.toOkioPath(), Settings(server = server))
    /**
     * A 24-character id made of "UC" and 22 letters.
     */
    private val ch = "UC" + "a".repeat(22)
    private fun v(id: String, title: String = "T $id") = Video(id, title, "Chan", ch, 100)

    @Test fun subscribeQueuesOneOpPerChannel() {
        // Port 1 on loopback gives a server setting so operations get queued; the asserts read
        // only the queue.
        val s = store("http://127.0.0.1:1")
        s.subscribe(ch, "Chan", "th", true)
        assertTrue(s.isSubbed(ch)); assertTrue(s.lib.value.subs[ch]!!.at > 0)
        // An empty name keeps "Chan", while the thumbnail becomes th2 and the subscribe time stays
        // the same.
        s.updateSub(ch, "", "th2")
        assertEquals(Sub("Chan", "th2", s.lib.value.subs[ch]!!.at), s.lib.value.subs[ch])
        s.subscribe(ch, "Chan", "th", false)
        assertFalse(s.isSubbed(ch))
        // Subscribe, update and unsubscribe on one channel leave a single queued operation, the
        // last one, with on set to false.
        val q = s.queue.value.single()
        assertEquals("/yt/sub", q.path); assertEquals("false", q.body["on"]!!.jsonPrimitive.content)
    }

    @Test fun noServerNoQueue() {
        val s = store(); s.subscribe(ch, "Chan", "", true)
        assertTrue(s.queue.value.isEmpty())
    }

    @Test fun historyAndPositions() {
        val s = store()
        s.savePosition(v("aaaaaaaaaaa"), 30, 100)
        s.savePosition(v("bbbbbbbbbbb"), 90, 100)
        // History lists the most recent save first.
        assertEquals(listOf("bbbbbbbbbbb", "aaaaaaaaaaa"), s.lib.value.hist.map { it.id })
        assertEquals(ch, s.lib.value.hist[0].authorId)
        // Position 30 of 100 is kept, while 90 of 100 reads back as null.
        assertEquals(30L, s.position("aaaaaaaaaaa")); assertNull(s.position("bbbbbbbbbbb"))
        // a beat without a title keeps the known one
        s.savePosition(Video("aaaaaaaaaaa", ""), 40, 100)
        // The save without a title also moves aaaaaaaaaaa back to the front.
        assertEquals("T aaaaaaaaaaa", s.lib.value.hist[0].title)
        s.removeFromHistory("bbbbbbbbbbb"); assertEquals(1, s.lib.value.hist.size)
        s.clearHistory(); assertTrue(s.lib.value.hist.isEmpty() && s.lib.value.pos.isEmpty())
        s.settings.update { it.copy(historyOff = true) }
        // With historyOff set, saving a position records no history entry.
        s.savePosition(v("ccccccccccc"), 30, 100); assertTrue(s.lib.value.hist.isEmpty())
    }

    @Test fun listsLikesExcludeDislikes() {
        val s = store(); val a = v("aaaaaaaaaaa")
        s.setInList("wl", a, true); assertTrue(s.inList("wl", a.id))
        // Liking after a dislike drops the dislike, and a later dislike drops the like, so the two
        // lists stay exclusive.
        s.setInList("dislikes", a, true); s.setInList("likes", a, true)
        assertTrue(s.inList("likes", a.id)); assertFalse(s.inList("dislikes", a.id))
        s.setInList("dislikes", a, true)
        assertFalse(s.inList("likes", a.id)); assertTrue(s.inList("dislikes", a.id))
        s.setInList("wl", a, false); assertFalse(s.inList("wl", a.id))
    }

    @Test fun playlists() {
        val s = store("http://127.0.0.1:1")
        val id = s.newPlaylist("Mix", v("aaaaaaaaaaa"))
        // Local playlist ids are "HP" followed by 16 lowercase hex digits.
        assertTrue(id.matches(Regex("HP[0-9a-f]{16}")))
        s.setInList(id, v("bbbbbbbbbbb"), true)
        // The first move gives b, a; the second, with a target of 5 in a two-item list, leaves
        // that order as it is.
        s.movePlaylistItem(id, 0, 1); s.movePlaylistItem(id, 0, 5)
        assertEquals(listOf("bbbbbbbbbbb", "aaaaaaaaaaa"), s.lib.value.playlists[id]!!.items.map { it.id })
        s.renamePlaylistId(id, "PLserver")
        assertEquals("Mix", s.lib.value.playlists["PLserver"]!!.title)
        // After the rename, no queued body still mentions the local id.
        assertTrue(s.queue.value.none { it.body.toString().contains(id) })
        s.deletePlaylist("PLserver"); assertTrue(s.lib.value.playlists.isEmpty())
    }

    @Test fun peopleKeepOwnFilesAndPins() {
        val s = store()
        s.settings.update { it.copy(lang = "de", kids = true, kidsMinutes = 30) }
        s.subscribe(ch, "Chan", "", true)
        val p = s.addPerson("Ana")
        s.setPin(p, "1234")
        assertTrue(s.hasPin(p)); assertTrue(s.pinOk(p, "1234")); assertFalse(s.pinOk(p, "0000"))
        // The empty person id, with no PIN set, accepts any PIN.
        assertTrue(s.pinOk("", "any"))
        // The stored PIN is not the typed digits.
        assertNotEquals("1234", s.people.value.pins[p])
        s.switchPerson(p)
        assertTrue(s.lib.value.subs.isEmpty())
        // The new person keeps the language but not the kids setting.
        assertEquals("de", s.settings.value.lang); assertFalse(s.settings.value.kids)
        // Removing the active person leaves it in the names list.
        s.removePerson(p); assertTrue(s.people.value.names.any { Store.personId(it) == p })
        s.switchPerson("")
        assertTrue(s.isSubbed(ch)); assertTrue(s.settings.value.kids)
        s.removePerson(p)
        assertEquals(listOf(""), s.people.value.names); assertFalse(s.hasPin(p))
    }

    @Test fun kidsWatchTimeCounts() {
        val s = store()
        s.addWatch(v("aaaaaaaaaaa"), 600, music = false, started = true)
        s.addWatch(Video("bbbbbbbbbbb", "Song", "Artist"), 300, music = true)
        // A zero-second watch adds nothing, and only the started call counts in n.
        s.addWatch(v("aaaaaaaaaaa"), 0, music = false)
        val d = s.stats.value.days.values.single()
        assertEquals(600L, d.video); assertEquals(300L, d.music); assertEquals(1, d.n)
        // Per-channel and per-artist totals follow the video and music seconds.
        assertEquals(600L, d.ch[ch]); assertEquals(300L, d.art["Artist"])
    }

    @Test fun filesSurviveRestartAndOldFields() {
        val s = store(); s.subscribe(ch, "Chan", "", true); s.flush()
        // An unknown field is ignored and a missing one takes its default, 5 for upNextSec.
        java.io.File(tmp.root, "settings.json").writeText("""{"lang":"fr","someFutureField":1}""")
        val again = store()
        assertTrue(again.isSubbed(ch)); assertEquals("fr", again.settings.value.lang)
        assertEquals(5, again.settings.value.upNextSec)
    }
}
