package app.daldeno.android

import android.os.Looper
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

@RunWith(RobolectricTestRunner::class)
class SonicSessionMonitorTest {
    init { Stubs.start() }

    private val app = ApplicationProvider.getApplicationContext<TubeApp>()

    // What the monitor does once a refresh is refused past the grace time or the expiry passed,
    // tried from a started MainActivity (which, with no grant, is finishing towards login).
    @Test fun revokeReturnsToLoginWithTheRevokedMessage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).create().start().get()
        shadowOf(main).nextStartedActivity
        app.platform.activity = main
        app.platform.returnToLogin(true)
        val login = shadowOf(main).nextStartedActivity
        assertEquals(SonicLoginActivity::class.java.name, login.component!!.className)
        val a = Robolectric.buildActivity(SonicLoginActivity::class.java, login).setup().get()
        val status = views(a.window.decorView).filterIsInstance<TextView>().last()
        idleUntil { status.text.isNotEmpty() && !status.text.startsWith("Verificando") }
        assertEquals("Seu acesso expirou ou foi bloqueado.", status.text.toString())
        assertFalse(SonicAccess.authenticated())
    }

    @Test fun signOutFromSettingsReturnsToLoginNotRevoked() {
        val main = Robolectric.buildActivity(MainActivity::class.java).create().start().get()
        shadowOf(main).nextStartedActivity
        app.platform.activity = main
        app.platform.signOut()
        assertFalse(shadowOf(main).nextStartedActivity.getBooleanExtra("revoked", true))
        // Without a grant the monitor starts no worker, so nothing comes back later.
        app.platform.sessionMonitor.wake()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
