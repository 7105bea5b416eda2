/*
 * Tests the link between the local Store and the app's own sync server, using the stub server and
 * a store in a temporary folder. One test connects and checks that existing subscriptions are
 * pushed, that later list and playlist changes wait in the queue until sync, and that the server
 * gives a new playlist its own id. One test covers the refusal codes connect returns, and one
 * covers browser sign-in with a pairing code shown to the user.
 */
package app.daldeno.data

import app.daldeno.engine.Video
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.OwnServer
import stubs.Stubs

class ServerSyncTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * SupervisorJob keeps one failed child job from cancelling the others; the scope is cancelled
     * after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Starts the stubs before the server address is read.
     */
    private val base = Stubs.start().let { Stubs.server }
    /**
     * This is lazy because the temporary folder exists only once the rule has run, after
     * construction, so the store is created at first use inside a test.
     */
    private val store by lazy { Store(tmp.root.toOkioPath()) }
    private val sync by lazy { ServerSync(store, scope) }
    /**
     * A 24-character channel id: UC followed by 22 letters.
     */
    private val ch = "UC" + "s".repeat(22)
    @After fun stop() = scope.cancel()

    private fun lib() = OwnServer.library().toString()

    @Test fun connectPushesThenQueuedChangesGoOut() = runBlocking {
        store.subscribe(ch, "Synced", "", true)
        // connect returns null on success and a short reason code otherwise.
        assertNull(sync.connect(base, Stubs.USER, Stubs.PASS))
        assertEquals(base, store.settings.value.server); assertEquals("", sync.problem.value)
        assertTrue(lib().contains(ch))
        store.setInList("wl", Video("sssssssssss", "W"), true)
        val pl = store.newPlaylist("Trip", null)
        // Both the watch-later add and the new playlist wait in the queue until the next sync.
        assertEquals(2, store.queue.value.size)
        sync.sync()
        // sync sends the queued changes and empties the queue.
        assertTrue(store.queue.value.isEmpty()); assertTrue(lib().contains("sssssssssss"))
        val mine = store.lib.value.playlists.entries.single { it.value.title == "Trip" }.key
        // The playlist comes back under an id from the server starting with PLsrv, in place of the
        // local id.
        assertNotEquals(pl, mine); assertTrue(mine.startsWith("PLsrv"))
        // disconnect clears the saved server address, and the problem state goes from an empty
        // string to null.
        sync.disconnect(); assertEquals("", store.settings.value.server); assertNull(sync.problem.value)
    }

    @Test fun refusals() = runBlocking {
        // A string that is not a usable address gives address, and a wrong password gives login; a
        // failed connect leaves no server saved.
        assertEquals("address", sync.connect("not a host", "u", "p"))
        assertEquals("login", sync.connect(base, Stubs.USER, "wrong"))
        assertEquals("", store.settings.value.server)
        val pub = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A server that answers ok with public set to true is refused with the code public.
            createContext("/") { ex -> val b = """{"ok":true,"public":true}""".toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            start()
        }
        try { assertEquals("public", sync.connect("http://127.0.0.1:${pub.address.port}", "u", "p")) } finally { pub.stop(0) }
    }

    @Test fun browserSignIn() = runBlocking {
        var shown = ""
        // The callback gets the sign-in link and the pin; fetching the link signs in, after which
        // connectInBrowser returns with a token saved.
        val r = sync.connectInBrowser(base, "test") { path, pin ->
            shown = pin; URL(path).readText()   // the user opens the link and signs in
        }
        assertNull(r); assertTrue(store.settings.value.serverToken.startsWith("tok"))
        // The pin is two groups of four upper-case letters or digits joined by a hyphen.
        assertTrue(shown.matches(Regex("[A-Z0-9]{4}-[A-Z0-9]{4}")))
    }
}
