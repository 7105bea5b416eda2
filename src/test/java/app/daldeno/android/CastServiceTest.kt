/*
 * Follows the cast foreground service through one session. CastService.set with a device starts
 * it, and its foreground notification names the device and is ongoing. The notification's single
 * action stops the service, and set with null stops it from outside.
 */
package app.daldeno.android

import android.app.Notification
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.daldeno.ui.CastDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class CastServiceTest {
    init { Stubs.start() }

    @Test fun holdsItsNotificationWhileCastingAndStopsOnItsAction() {
        val app = ApplicationProvider.getApplicationContext<TubeApp>()
        CastService.set(app, CastDevice("tv1", "Living room", "Stub TV", "127.0.0.1", 8009))
        val start = shadowOf(app).nextStartedService
        // The intent that set sent is replayed into a service built by Robolectric, because the
        // shadow only records the start request.
        val c = Robolectric.buildService(CastService::class.java, start).create().startCommand(0, 1)
        val note = shadowOf(c.get()).lastForegroundNotification
        assertEquals("Playing on Living room", note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_notification, note.smallIcon.resId)
        assertTrue(note.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The stop action's pending intent is unwrapped to the intent it carries, and that intent
        // is then delivered as a second start command.
        val stop = shadowOf(note.actions.single().actionIntent).savedIntent
        c.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        // With null the service is stopped from the app side, and the stop request names
        // CastService.
        CastService.set(app, null)
        assertEquals(CastService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
