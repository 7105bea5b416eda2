package app.daldeno.ui

import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import app.daldeno.android.TubeApp
import app.daldeno.rec.Learn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Shorts through App(state), behind the access gate, on the video-service stand-in. Without a compose
 * test rule, so that effects run on the main looper as in the app: the rule's own dispatcher resumes
 * them on the thread that fetched a stream, where the player refuses the call.
 */
@RunWith(RobolectricTestRunner::class)
class ShortsTest {
    private fun until(what: () -> Boolean) {
        // Streams come from the stand-in on other threads, in real time.
        val end = System.currentTimeMillis() + 20_000
        while (!what() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); Thread.sleep(5) }
        assertTrue(what())
    }

    @Test fun shortPlaysAndTheNextFollowsOnSwipe() {
        stubs.Stubs.start()
        val app = ApplicationProvider.getApplicationContext<TubeApp>().state
        app.whoAsked = true
        app.store.settings.update { it.copy(welcomed = true) }
        Learn.pickTopics(app.store, listOf("omelette", "sprint"))
        val view = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .apply { setContent { App(app) } }.window.decorView
        app.go(Screen.Shorts)
        until { app.player.state.value.videoId != null }
        val first = app.player.state.value.videoId
        // An upward swipe across the pager, one move a frame.
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, view.width / 2f, view.height * y, 0))
        touch(MotionEvent.ACTION_DOWN, .75f)
        for (i in 1..10) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); touch(MotionEvent.ACTION_MOVE, .75f - i * .05f) }
        touch(MotionEvent.ACTION_UP, .25f)
        until { app.player.state.value.videoId.let { it != null && it != first } }
        assertEquals(setOf("kitchShort1", "ridgeShort2"), setOf(first, app.player.state.value.videoId))
    }
}
