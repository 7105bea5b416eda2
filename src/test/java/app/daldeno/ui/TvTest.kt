package app.daldeno.ui

import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.espresso.Espresso
import app.daldeno.engine.Video
import app.daldeno.rec.Learn
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** TV mode through App(state), behind the access gate, on the video-service stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TvTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var app: AppState
    private var tvMode = 0

    @Before fun open() {
        app = openApp(rule) {
            tvMode = store.settings.value.tvMode
            store.settings.update { it.copy(tvMode = 1) }
            Learn.pickTopics(store, listOf("Music"))   // what the topic picker's Continue does
            // Back that no screen takes goes to AppState.back, as in MainActivity.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.addCallback(rule.activity) { back() } }
        }
    }

    @After fun close() {
        app.store.settings.update { it.copy(tvMode = tvMode) }
        TvHomeCache.rec.clear(); TvHomeCache.topics.clear(); TvHomeCache.at = 0L
        TvWatchState.pausedByLeaving = false
    }

    // The main looper runs what the app posts to it (Dispatchers.Main) while the test waits.
    private fun until(what: () -> Boolean) = rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); what() }
    // The test clock moves only with frames, so the app's short focus delays (delay(30) before
    // requestFocus) need it moved on (while nothing holds focus, Compose spends a D-pad press on
    // giving first focus and no handler sees it), in steps with the main looper's layout passes
    // between them: lazy items are composed at layout, and a focus request before then finds no card.
    private fun settle() = repeat(10) { rule.mainClock.advanceTimeBy(20); ShadowLooper.idleMainLooper(); rule.waitForIdle() }
    private fun key(k: Key, times: Int = 1) = repeat(times) { rule.onRoot().performKeyInput { pressKey(k) }; settle() }
    private fun watch(id: String) {
        rule.runOnIdle { app.watch(Video(id, "", lengthSec = 300)) }
        until { app.player.state.value.durationMs > 0 }
        settle()
    }

    @Test fun railMovesWithDpad() {
        until { TvHomeCache.at != 0L }
        // After a page change TvApp pulls focus into the page for about 6 s; past that, Back puts
        // focus on the rail's active tab, Down/Up walk the rail and OK picks.
        // Tabs: Search, Home, Shorts, Subscriptions, Library, Music, six topics; Settings below them.
        fun pick(k: Key, n: Int, to: (Screen?) -> Boolean) {
            rule.mainClock.advanceTimeBy(6_500); settle()
            key(Key.Back); key(k, n); key(Key.DirectionCenter); until { to(app.current) }
        }
        pick(Key.DirectionDown, 2) { it == Screen.Subs }
        pick(Key.DirectionDown, 1) { it == Screen.Library }
        pick(Key.DirectionUp, 4) { it is Screen.Search }
        pick(Key.DirectionDown, 12) { it == Screen.Settings }
    }

    @Test fun homeCardOpensTvWatch() {
        until { rule.onAllNodes(hasText("Harbor Lights") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText("Harbor Lights") and hasClickAction())[0].performClick()
        until { app.current == Screen.Watch("novaHarbor1") }
        assertEquals("novaHarbor1", app.playback.video?.id)
    }

    @Test fun remoteKeysPlaySeekAndGoBack() {
        watch("lumenPrism1")
        until { app.player.state.value.playing }
        key(Key.DirectionCenter)                          // pause
        until { !app.player.state.value.playing }
        key(Key.DirectionRight)                           // 10 s on, seeked when the presses stop
        rule.mainClock.advanceTimeBy(1_000)
        until { app.player.state.value.positionMs >= 9_000 }
        Espresso.pressBack()                              // paused: nothing to close, the page goes
        until { app.current == Screen.Home }
    }

    @Test fun upNextPlaysTheNextItem() {
        watch("lumenPrism1")
        until { app.playback.next?.id == "lumenOrbit2" }
        key(Key.DirectionDown)                            // opens the up-next row, focus on its first card
        key(Key.DirectionCenter)
        until { app.current == Screen.Watch("lumenOrbit2") }
        assertEquals("lumenOrbit2", app.playback.video?.id)
    }
}
