/*
 * Checks Profiles switching, renaming, deleting, exporting and importing over a Store in a
 * temporary folder. A switch swaps the live taste while keeping the hidden videos, and an import
 * adds a new profile rather than replacing any.
 */
package app.daldeno.rec

import app.daldeno.data.Store
import app.daldeno.data.Taste
import okio.Path.Companion.toOkioPath
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ProfilesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ch = "UC" + "a".repeat(22)

    @Test fun switchKeepsSeenAndHiddenWithLiveTaste() {
        val s = Store(tmp.root.toOkioPath())
        s.taste.update { Taste(kw = mapOf("jazz" to 3.0), seen = mapOf("v" to 1L), hiddenVideos = listOf("h")) }
        Profiles.switch(s, "Work")
        assertEquals("Work", Profiles.active(s)); assertTrue(s.taste.value.kw.isEmpty())
        assertEquals(listOf("h"), s.taste.value.hiddenVideos)
        // The default profile is listed under the empty name, ahead of Work.
        assertEquals(listOf("", "Work"), Profiles.names(s))
        assertFalse(Profiles.rename(s, "Work", "")); assertTrue(Profiles.rename(s, "Work", "Job"))
        Profiles.delete(s, "Job")
        // Deleting the active profile returns to the default one and brings back its jazz weight
        // of 3.0.
        assertEquals("", Profiles.active(s)); assertEquals(3.0, s.taste.value.kw["jazz"]!!, 0.0)
        assertEquals(listOf(""), Profiles.names(s))
    }

    @Test fun exportImportClampsAndNeverOverwrites() {
        val s = Store(tmp.root.toOkioPath())
        s.profiles.update { mapOf("My Mix!" to Taste(ch = mapOf(ch to 50.0), kw = mapOf("jazz" to 2.0), names = mapOf(ch to "A", "UCx" to "gone"))) }
        val (file, bytes) = Profiles.export(s, "My Mix!")
        // In the file name the space becomes a hyphen and the "!" is dropped.
        assertEquals("daldeno-profile-My-Mix.json", file)
        val text = bytes.decodeToString()
        assertEquals("My Mix! (2)", Profiles.import(s, text, "Main"))
        assertEquals("My Mix! (3)", Profiles.import(s, text, "Main"))
        val t = s.profiles.value["My Mix! (2)"]!!
        // The channel weight of 50.0 arrives as 10.0, and the name for UCx, a channel with no
        // weight, is dropped.
        assertEquals(10.0, t.ch[ch]!!, 0.0); assertEquals(mapOf(ch to "A"), t.names)
        assertNull(Profiles.import(s, "{\"daldeno\":\"other\"}", "Main"))
        assertNull(Profiles.import(s, "not json", "Main"))
    }
}
