/*
 * Holds two helpers that other tests also use: a depth-first view walk, and a main-looper pump
 * with a deadline. It also tests the login activity opened from the launcher intent. The test
 * finds the form's views by text and type, waits for the button to be enabled again after each
 * step, and checks the status text for an empty form, credentials the panel refuses and an
 * unreachable panel. It ends with no authentication and no activity started.
 */
package app.daldeno.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

/** All views under [v], depth first. */
fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** Runs the main looper until [done] holds (at most 20 s). */
fun idleUntil(done: () -> Boolean) {
    // The deadline is 20 s of wall-clock time; when it passes the loop just returns, so callers
    // must assert afterwards to notice a timeout.
    val end = System.currentTimeMillis() + 20_000
    // Each round runs the queued main-looper tasks and then sleeps 20 ms, so work on other threads
    // can post its results back.
    while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
}

@RunWith(RobolectricTestRunner::class)
class SonicLoginActivityTest {
    init { Stubs.start() }

    @Test fun launcherOpensWithItsFormAndThePanelRefuses() {
        val ctx = ApplicationProvider.getApplicationContext<TubeApp>()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        assertEquals(SonicLoginActivity::class.java.name, launch.component!!.className)
        val a = Robolectric.buildActivity(SonicLoginActivity::class.java, launch).setup().get()
        val all = views(a.window.decorView)
        // The button is found by text prefix; it is disabled while a check runs, so it being
        // enabled again marks the end of each step.
        val enter = all.filterIsInstance<Button>().first { it.text.startsWith("Entrar") }
        // The status line is the last plain TextView in depth-first order; buttons and edit fields
        // are excluded because they also extend TextView.
        val status = all.filterIsInstance<TextView>().last { it !is Button && it !is EditText }
        idleUntil { enter.isEnabled }
        // The device check was refused, so no device code and no device row.
        assertEquals(View.GONE, (all.filterIsInstance<TextView>().first { it.text == "ID do dispositivo" }.parent as View).visibility)
        // Destructuring takes the first two edit fields in view order as user and password.
        val (user, pass) = all.filterIsInstance<EditText>()
        fun submit(): String { enter.performClick(); idleUntil { enter.isEnabled }; return status.text.toString() }
        assertEquals("Informe o usuário e a senha.", submit())
        user.setText("demo"); pass.setText("demo")
        assertEquals("Acesso não autorizado pelo servidor parceiro.", submit())
        val panel = System.getProperty("daldeno.stub.panel")
        // Points the panel at a port nothing listens on, to get the message for a failed check;
        // finally restores the previous value so later code sees the stub panel.
        System.setProperty("daldeno.stub.panel", "https://127.0.0.1:1/panel")
        try { assertEquals("Não foi possível verificar o acesso. Tente novamente.", submit()) }
        finally { System.setProperty("daldeno.stub.panel", panel) }
        assertFalse(SonicAccess.authenticated())
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
