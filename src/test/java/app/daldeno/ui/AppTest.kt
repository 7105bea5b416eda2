/*
 * Drives the whole UI root, App(state), under Robolectric through an AppState from openApp. It
 * covers the tab bar, the screen stack and back, tab reselect, the snackbar, the update and
 * what's-new dialogs, mini player swipes and scrolling back to the top. Each check waits with
 * until, which idles the main looper between polls so that work the app posts there runs while the
 * test waits. Tests act on app directly inside runOnIdle, then read the semantics tree or app's
 * fields.
 */
package app.daldeno.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import app.daldeno.engine.Remote
import app.daldeno.engine.Song
import app.daldeno.engine.Video
import app.daldeno.rec.Learn
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The UI root App(state): tabs, the screen stack, snackbar and dialogs, behind the access gate, on the stubs. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var app: AppState

    @Before fun open() { app = openApp(rule) }
    /**
     * Clears skipVersion so the skip recorded by updateDialogOpensAndSkips is not left behind.
     */
    @After fun reset() { app.store.settings.update { it.copy(skipVersion = "") } }

    /**
     * Polls for up to 20,000 ms, running the main looper for 10 ms before each check.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); what() }
    private fun shown(text: String, sub: Boolean = false) = until { rule.onAllNodes(hasText(text, substring = sub)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for the text, then clicks the first node that shows it.
     */
    private fun tap(text: String) { shown(text); rule.onAllNodes(hasText(text)).onFirst().performClick() }
    private fun tapIcon(label: String) {
        until { rule.onAllNodes(hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription(label)).onFirst().performClick()
    }

    @Test fun opensOnHomeWithItsTabs() {
        // A fresh app holds Home as its only screen.
        assertEquals(listOf(Screen.Home), app.stack.toList())
        for (t in listOf("Home", "Shorts", "Subscriptions", "Library", "Music")) shown(t)
        shown("Live"); shown("More")
        rule.onNode(hasText("Home") and isSelected()).assertExists()
    }

    @Test fun tabsGoAndBackWalkTheStack() {
        tap("Library")
        until { app.stack.toList() == listOf(Screen.Library) }
        rule.runOnIdle { app.go(Screen.History) }
        until { app.stack.toList() == listOf(Screen.Library, Screen.History) }
        tapIcon("Back")
        until { app.stack.toList() == listOf(Screen.Library) }
        // Back at another tab's root goes home; at home it is not taken, and the activity leaves.
        rule.runOnIdle { app.back() }
        until { app.stack.toList() == listOf(Screen.Home) }
        rule.runOnIdle { assertFalse(app.back()) }
        // Tapping the tab that is already the only screen reselects it instead of navigating.
        val before = app.reselect
        tap("Home")
        // reselect counts reselections, so one more tap raises it by exactly one.
        until { app.reselect == before + 1 }
        assertEquals(listOf(Screen.Home), app.stack.toList())
    }

    @Test fun snackbarShows() {
        rule.runOnIdle { app.toast("Link copied") }
        shown("Link copied")
    }

    // The GitHub replacement's newest release, as AppState.update holds it (on Android the check
    // itself asks the access panel, whose stand-in refuses).
    private fun update(): Remote.Release {
        // A release newer than 1.3.2 is required, and the !! fails the test when newerRelease
        // returns null.
        val r = runBlocking { Remote.newerRelease("app-v", "1.3.2", ".apk") }!!
        rule.runOnIdle { app.update = r }
        // Waits for the dialog's version line and for its text containing Chapters.
        shown("1.4.0 is out", sub = true); shown("Chapters", sub = true)
        return r
    }

    @Test fun updateDialogOpensAndSkips() {
        update()
        tap("Skip this version")
        // Skipping both closes the dialog and records 1.4.0 as the version not to offer.
        until { app.update == null && app.settings.skipVersion == "1.4.0" }
    }

    @Test fun updateThatFailsToInstallOpensTheReleasePage() {
        val r = update()
        // AndroidPlatform.installUpdate takes only the panel's own links, so this download fails.
        tap("Update now")
        shown("The download failed", sub = true)
        assertEquals(null, app.update)
        // The release page is handed to the system as the data of the next started activity.
        assertEquals(r.page, shadowOf(rule.activity.application).nextStartedActivity.dataString)
    }

    @Test fun whatsNewDialogOpens() {
        rule.runOnIdle { app.showWhatsNew() }
        shown("What's new"); shown("Dislike counts under each video", sub = true)
        tap(L.ok)
        until { app.whatsNew == null }
    }

    /** Drags the mini player (the row showing [title]) left by 45% of its width. */
    private fun swipeMiniPlayer(title: String) {
        shown(title)
        // The swipe runs from the centre, at 50%, to 5% of the width.
        rule.onAllNodes(hasText(title)).onFirst().performTouchInput { swipe(center, Offset(width * 0.05f, centerY)) }
    }

    @Test fun miniPlayerSwipedAwayCloses() {
        rule.runOnIdle { app.watch(Video("lumenPrism1", "")) }
        // Waiting for a known duration means the video has loaded before back() leaves its page.
        until { app.player.state.value.durationMs > 0 }
        rule.runOnIdle { app.back() }
        swipeMiniPlayer("How a Prism Splits Light")
        // The swipe clears the playing video.
        until { app.playback.video == null }
    }

    @Test fun miniPlayerSwipedLeftSkipsToTheNextSong() {
        rule.runOnIdle { app.playback.playSongs(listOf(Song("novaHarbor1", "Harbor Lights", "Nova Tide"), Song("novaTides02", "Low Tide", "Nova Tide")), 0) }
        swipeMiniPlayer("Harbor Lights")
        // With songs playing, the same swipe moves to the next song instead of closing.
        until { app.playback.song?.id == "novaTides02" }
    }

    // The feed's list and how far it is scrolled.
    private val feed = hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
    /**
     * Reads the current vertical offset of the first matching list, or null while no such list is
     * on screen.
     */
    private fun feedScroll() = rule.onAllNodes(feed).fetchSemanticsNodes().firstOrNull()?.config?.get(SemanticsProperties.VerticalScrollAxisRange)?.value?.invoke()

    @Test fun retappingATabTakesItsScreenToTheTop() {
        // Welcomed, with a topic and a subscription, so Home shows a feed rather than the
        // first-run pickers.
        rule.runOnIdle { app.store.settings.update { it.copy(welcomed = true) }; Learn.pickTopics(app.store, listOf("Science"))
            app.store.subscribe("UCLumenLabsScience00000a", "Lumen Labs", "", true) }
        // Waits for the home items and for the scrollable list.
        until { HomeCache.items.isNotEmpty() && feedScroll() != null }
        rule.onAllNodes(feed).onFirst().performScrollToIndex(3)
        until { feedScroll()!! > 0f }
        tap("Home")
        // Tapping Home while it is the only screen scrolls its list back to offset 0.
        until { feedScroll() == 0f }
    }
}
