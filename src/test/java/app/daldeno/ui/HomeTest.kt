/*
 * Drives App(state) on the application's own AppState from TubeApp, and sets the content in each
 * test after an optional setup. Each test starts Stubs and clears HomeCache first, then clears it
 * again afterwards, so home items from one test cannot show in the next. Helpers find text by
 * scrolling containers toward it, click through the semantics action and type into fields by
 * position. until idles the main looper while it polls.
 */
package app.daldeno.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import app.daldeno.android.TubeApp
import app.daldeno.engine.Video
import app.daldeno.rec.Learn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Home, Shorts, a topic, Library, people and kids mode through App(state), behind the access gate, on the video-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var app: AppState
    private val lumen = "UCLumenLabsScience00000a"
    private val kitchen = "UCQuietKitchenCooking00b"
    private val prism = "How a Prism Splits Light"

    @Before fun open() {
        stubs.Stubs.start()
        clearHome()
        app = ApplicationProvider.getApplicationContext<TubeApp>().state
        // Set here, then set false in the PIN test together with askOnOpen, which brings up the
        // person list with the locked Kim entry.
        app.whoAsked = true
    }

    @After fun close() = clearHome()

    /**
     * Setup runs on app before setContent, so the first composition already sees its settings.
     */
    private fun start(setup: AppState.() -> Unit = {}) { app.setup(); rule.setContent { App(app) } }
    private fun welcomed() = app.store.settings.update { it.copy(welcomed = true) }
    private fun go(s: Screen) = rule.runOnIdle { app.go(s) }
    private fun shows(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun until(what: () -> Boolean) = rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); what() }
    /**
     * True once the text is on screen. Otherwise each scrollable container is asked to scroll to
     * it; a container without it throws, and runCatching turns that into a failure.
     */
    private fun reveal(t: String) = shows(t) ||
        rule.onAllNodes(hasScrollToNodeAction()).run { fetchSemanticsNodes().indices.any { runCatching { get(it).performScrollToNode(hasText(t)) }.isSuccess } }
    // By its click action, so a snackbar lying over the button does not take the tap.
    private fun click(t: String) {
        until { reveal(t) }
        // Takes the last node with the text, which in the Delete step below is the dialog's
        // button. It scrolls to that node when it can, then invokes OnClick.
        rule.onAllNodesWithText(t).let { it[it.fetchSemanticsNodes().size - 1] }.apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    }
    /**
     * Types into the i-th text field on screen, counting from 0.
     */
    private fun type(i: Int, t: String) = rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(t)
    /**
     * Drags vertically across the first list with scroll-to-index, between fractions of its
     * height, over 300 ms; .2 to .9 pulls down.
     */
    private fun drag(from: Float, to: Float) = rule.onAllNodes(hasScrollToIndexAction())[0].performTouchInput { swipe(Offset(centerX, height * from), Offset(centerX, height * to), 300) }

    @Test fun firstRunPickersLeadToAHomeFeed() {
        start()
        click("English")
        click("Continue without importing")
        click("Science"); click("Continue")
        until { shows("Science News This Week") }
        // The pickers leave the app welcomed, in English, with topics chosen.
        assertTrue(app.settings.welcomed && app.settings.lang == "en" && !app.rec.needsTopics())
    }

    @Test fun discoverAndRefreshGiveADifferentSet() {
        start { welcomed(); Learn.pickTopics(store, listOf("Science")); store.subscribe(lumen, "Lumen Labs", "", true) }
        until { shows(prism) }
        // HomeCache.at rises when Discover reloads the feed.
        val at = HomeCache.at
        click("Discover")
        until { app.discover && HomeCache.at > at }
        assertTrue(HomeCache.items.none { it.id == "lumenPrism1" })                  // no subscriptions there
        click("All")
        until { shows(prism) }
        rule.runOnIdle { app.store.setInList("dislikes", Video("lumenPrism1", prism), true) }
        assertTrue(shows(prism))                                                    // kept until the refresh
        drag(.2f, .9f)                                                            // pull to refresh
        until { HomeCache.items.isNotEmpty() && HomeCache.items.none { it.id == "lumenPrism1" } }
    }

    @Test fun topicPageLoadsItsNextPage() {
        start()
        go(Screen.Topic("Music"))
        until { shows("Harbor Lights") }
        until { reveal("Coastline (Acoustic)") }                                   // page 2, by continuation
    }

    @Test fun playlistIsCreatedRenamedAndDeletedInLibrary() {
        start()
        go(Screen.Library)
        // The name goes into the first text field on screen.
        click("New playlist"); type(0, "Trips"); click("OK")
        click("Trips")
        click("Rename"); type(0, "Hikes"); click("OK")
        // Renaming changes the single playlist's title to Hikes.
        until { shows("Hikes") && app.store.lib.value.playlists.values.single().title == "Hikes" }
        click("Delete"); click("Delete")                                           // the button, then the dialog's
        // Deleting removes the playlist and returns to Library.
        until { app.store.lib.value.playlists.isEmpty() && app.current == Screen.Library }
    }

    @Test fun secondPersonWithAPinIsRefusedAWrongPinAndOpensWithTheRightOne() {
        start { welcomed() }
        go(Screen.SettingsPage("data"))
        // Kim goes into the second text field.
        click("Add a person"); type(1, "Kim"); click("Add")
        // Person keys end with ":" followed by the name.
        until { app.store.people.value.names.any { it.endsWith(":Kim") } }
        val kim = app.store.people.value.current
        go(Screen.SettingsPage("data"))
        // The PIN is typed twice, into the first and second fields.
        click("PIN"); type(0, "1234"); type(1, "1234"); click("OK")
        until { app.store.hasPin(kim) }
        rule.onNodeWithText("Use").performClick()                                  // the first person, listed once
        until { app.store.people.value.current == "" }
        rule.runOnIdle { app.store.people.update { it.copy(askOnOpen = true) }; app.whoAsked = false }
        // Kim's entry carries a lock mark once a PIN is set.
        click("Kim 🔒"); type(0, "9999"); click("OK")
        until { shows("Wrong PIN") }
        // A wrong PIN leaves the first person, under the empty key, active.
        assertEquals("", app.store.people.value.current)
        type(0, "1234"); click("OK")
        // The right PIN switches to Kim.
        until { app.store.people.value.current == kim }
    }

    @Test fun kidsModeHidesAChannelNotAllowedAndLocksAfterItsTime() {
        start { welcomed(); store.subscribe(lumen, "Lumen Labs", "", true); store.subscribe(kitchen, "Quiet Kitchen", "", true) }
        go(Screen.SettingsPage("wellbeing"))
        // Lumen Labs is the only channel ticked before the kids-mode PIN is entered twice.
        click("Kids mode"); click("Lumen Labs"); type(0, "1234"); type(1, "1234"); click("Turn on")
        until { app.settings.kids && reveal(prism) }                               // the allowed channel's feed
        // Quiet Kitchen's video stays out of the feed.
        assertFalse(shows("A Quiet Winter Soup"))
        go(Screen.Channel(kitchen, "Quiet Kitchen"))
        // Its channel page is refused.
        until { shows("Not in kids mode") }
        // 3600 seconds of watching from Lumen Labs uses up the kids-mode time.
        rule.runOnIdle { app.store.addWatch(Video("lumenPrism1", prism, "Lumen Labs", lumen), 3600, false, true) }
        go(Screen.Home)
        until { shows("Kids mode is on") }                                         // 60 of 60 minutes used
    }
}
