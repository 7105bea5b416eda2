/*
 * Checks two parts of MainActivity. A link that arrives without access sends the user to the login
 * activity and finishes MainActivity, while the app state's own link handling maps video, playlist
 * and channel links to screens and opens other hosts externally. The second test drives the text
 * open and save pickers by feeding results back into the started activity.
 */
package app.daldeno.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.daldeno.ui.Screen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init { Stubs.start() }

    private val app = ApplicationProvider.getApplicationContext<TubeApp>()

    @Test fun linksOpenTheirScreensBehindTheGate() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/lumenPrism1"))
        val main = Robolectric.buildActivity(MainActivity::class.java, link).create().get()
        // Without an access grant the activity starts the login activity instead of showing the
        // link.
        assertEquals(SonicLoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        // Behind the gate, the app's own link handling resolves them.
        val s = app.state
        // openLink resolves asynchronously, so the looper runs until the screen leaves Home;
        // back() then restores Home, so each call starts from Home and the wait means something.
        fun open(url: String): Screen { s.openLink(url); idleUntil { s.current != Screen.Home }; return s.current.also { s.back() } }
        assertEquals(Screen.Watch("lumenPrism1"), open("https://youtu.be/lumenPrism1"))
        assertEquals(Screen.Playlist("PLlumenScienceBasics00000000000001"), open("https://www.youtube.com/playlist?list=PLlumenScienceBasics00000000000001"))
        // The handle in the link resolves to a channel id, so the screen carries the id rather
        // than the handle.
        assertEquals(Screen.Channel("UCLumenLabsScience00000a"), open("https://www.youtube.com/@lumenlabs"))
        // A link the app does not recognise is opened outside the app as a view intent with the
        // same URL.
        s.openLink("https://example.org/a")
        assertEquals("https://example.org/a", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun pickersHandTheirResultsBack() {
        // Started, since results reach their callbacks from STARTED on.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().start().get()
        val input = File(app.cacheDir, "in.txt").apply { writeText("hello") }
        var text: String? = null
        main.openTextFile { text = it }
        val open = shadowOf(main).nextStartedActivityForResult
        // The result is delivered against the intent the activity actually started, which routes
        // it to the callback passed to openTextFile.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(input)))
        assertEquals("hello", text)
        val out = File(app.cacheDir, "out.txt")
        var saved: Boolean? = null
        main.saveFile("out.txt", "text/plain", "bytes".toByteArray()) { saved = it }
        val save = shadowOf(main).nextStartedActivityForResult
        // The picker's chosen URI gets the given bytes, and saveFile then reports true.
        shadowOf(main).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        assertEquals(true, saved)
        assertEquals("bytes", out.readText())
    }
}
