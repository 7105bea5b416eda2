/*
 * Drives the search, channel, playlist, library, history, stats, learned-scores and settings
 * screens of App by their visible texts and checks what each action leaves in AppState and its
 * store. Each test gets its state from openApp, with the topic "Music" already picked, then
 * repeats one pattern: go to a screen, wait with until for its texts, tap with click or more, and
 * wait on the store or the screen. Every wait pumps the main looper, because the app posts its
 * results there. Navigation runs through runOnIdle, so it happens on the UI thread between
 * compositions.
 */
package app.daldeno.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.daldeno.android.MainActivity
import app.daldeno.android.TubeApp
import app.daldeno.data.Store
import app.daldeno.engine.Video
import app.daldeno.rec.Learn
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The list, library and settings screens through App(state), behind the access gate, on the video-service stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")   // tall enough that the lists show whole
class ScreensTest {
    /**
     * Hosts the App content that openApp sets, in a plain ComponentActivity; the import test
     * builds a MainActivity of its own for the file picker.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var app: AppState
    /**
     * A channel id the service stub serves; tests look it up in the library's subs and in the
     * taste's ch map, so it must match the stub's catalog exactly.
     */
    private val lumen = "UCLumenLabsScience00000a"
    /**
     * A playlist id from the same catalog; in it the prism video comes before the orbit video,
     * which the play-all and move-down tests rely on.
     */
    private val basics = "PLlumenScienceBasics00000000000001"

    /**
     * The topics are picked inside openApp's setup, before setContent, so the first composition
     * already sees them.
     */
    @Before fun open() { app = openApp(rule) { Learn.pickTopics(store, listOf("Music")) } }

    /**
     * runOnIdle waits for Compose to settle and then runs the change on the UI thread, where
     * screen changes must happen.
     */
    private fun go(s: Screen) = rule.runOnIdle { app.go(s) }
    /**
     * Reads the node list without asserting, so it can sit inside until; it is true for one match
     * or for many.
     */
    private fun shows(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    // The main looper runs what the app posts to it (Dispatchers.Main) while the test waits.
    private fun until(what: () -> Boolean) = rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); what() }
    /**
     * Taps the last node whose text matches exactly; when a dialog repeats a button's text, as
     * with "Clear", the dialog's node comes later and is the one tapped. It needs at least one
     * match, because with none the index is -1.
     */
    private fun click(t: String) = rule.onAllNodesWithText(t).let { it[it.fetchSemanticsNodes().size - 1].performClick() }
    /**
     * Taps the i-th "More" menu button in semantics order, so more(0) opens the menu of the first
     * row.
     */
    private fun more(i: Int) = rule.onAllNodesWithContentDescription("More")[i].performClick()

    /**
     * Checks that a search records its query, that the Playlists filter drops videos, that a blank
     * query changes nothing, and that an empty search screen lists recents without results.
     */
    @Test fun searchWithQueryFilterAndEmptyQuery() {
        go(Screen.Search("lumen"))
        until { shows("How a Prism Splits Light") && shows("Science Basics") }
        // first() is the newest entry, because the query just run must head the list.
        assertEquals("lumen", app.settings.recentSearches.first())
        click("Playlists")
        until { !shows("How a Prism Splits Light") && shows("Science Basics") }
        rule.onNode(hasSetTextAction()).performTextReplacement("  ")
        rule.onNode(hasSetTextAction()).performImeAction()   // a blank query searches nothing
        // Equality with a one-element list shows that the blank query added no entry and did not
        // repeat "lumen".
        assertEquals(listOf("lumen"), app.settings.recentSearches)
        go(Screen.Search())
        until { shows("lumen") && !shows("Science Basics") }   // the recent search, no results
    }

    /**
     * Waits on the store rather than on the button's label, because the Subs screen builds its
     * feed from the library's subs.
     */
    @Test fun subscribeOnChannelThenSeeItsVideos() {
        go(Screen.Channel(lumen, "Lumen Labs"))
        until { shows("Subscribe") }
        click("Subscribe")
        until { lumen in app.store.lib.value.subs }
        go(Screen.Subs)
        until { shows("Why Orbits Are Ellipses") }
    }

    /**
     * Play all must start the first item and queue the rest, so the queue starts with the second
     * video rather than the first.
     */
    @Test fun playlistPlaysAll() {
        go(Screen.Playlist(basics))
        until { shows("Science Basics") && shows("How a Prism Splits Light") }
        click("Play all")
        until { app.current == Screen.Watch("lumenPrism1") }
        // firstOrNull turns an empty queue into null, so the test fails on the equality instead of
        // throwing.
        assertEquals("lumenOrbit2", app.playback.queue.firstOrNull()?.id)
    }

    /**
     * Saves the first row to Watch later, saves the playlist as a local copy, removes the row from
     * Watch later, then moves the first item of the copy down one place.
     */
    @Test fun watchLaterThenReorderAndRemove() {
        go(Screen.Playlist(basics))
        until { shows("How a Prism Splits Light") }
        more(0); click("Save to Watch later")
        click("Save")                                    // the playlist as one of yours: only those reorder
        go(Screen.Local("wl"))
        until { shows("How a Prism Splits Light") }
        more(0); click("Remove from this list")
        until { app.store.lib.value.wl.isEmpty() && !shows("How a Prism Splits Light") }
        // The key is made when the playlist is saved, so it is read back; single() also requires
        // that exactly one playlist was saved.
        val key = app.store.lib.value.playlists.keys.single()
        go(Screen.Local(key))
        until { shows("How a Prism Splits Light") }
        more(0); click("Move down")
        // Move down on the first item swaps the first two: [lumenPrism1, lumenOrbit2] becomes
        // [lumenOrbit2, lumenPrism1].
        until { app.store.lib.value.playlists[key]!!.items.map { it.id }.take(2) == listOf("lumenOrbit2", "lumenPrism1") }
    }

    @Test fun historyKeepsAWatchedVideoAndClears() {
        // The history entry comes from watching, not from a direct store call, so the wait is on
        // the store's hist.
        rule.runOnIdle { app.watch(Video("lumenPrism1", "How a Prism Splits Light", lengthSec = 253)) }
        until { app.store.lib.value.hist.any { it.id == "lumenPrism1" } }
        go(Screen.History)
        until { shows("How a Prism Splits Light") }
        click("Clear"); click("Clear")                    // the button, then the dialog's
        until { app.store.lib.value.hist.isEmpty() }
    }

    @Test fun statsShowWatchTime() {
        // 600 s of watch time for the channel, which the stats page must round to "10 min"; the
        // later check matches by substring because the row may carry more text.
        rule.runOnIdle { app.store.addWatch(Video("lumenPrism1", "How a Prism Splits Light", "Lumen Labs", lumen), 600, false, true) }
        go(Screen.Stats)
        until { shows("Lumen Labs") && shows("Channels you watched most (30 days)") }
        assertTrue(rule.onAllNodes(hasText("10 min", substring = true)).fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun learnedScoresChangeAfterWatching() {
        // The channel starts without a learned score, so any score read later comes from the watch
        // below.
        assertTrue(lumen !in app.store.taste.value.ch)
        rule.runOnIdle { app.watch(Video("lumenOrbit2", "")) }
        // Waits until the player has loaded the stream, so the state copied next carries its real
        // duration.
        until { app.player.state.value.durationMs > 0 }
        // 700 s watched, as the player would report it; leaving the video teaches the recommender.
        rule.runOnIdle { app.playback.onPlayerState(app.player.state.value.copy(positionMs = 700_000), Ref.LongRef()); app.playback.close() }
        // !! requires that the watch and close created a score for the channel.
        val before = app.store.taste.value.ch[lumen]!!
        go(Screen.Learned)
        until { shows("Lumen Labs") }
        click("Less")
        // The score must end strictly lower than before "Less" was pressed.
        until { app.store.taste.value.ch[lumen]!! < before }
    }

    /**
     * Opens every settings category from the list and checks that a row of each page shows, then
     * turns on Hide Shorts and reads it back through a new Store.
     */
    @Test fun everySettingsPageOpensAndKeepsAChange() {
        go(Screen.Settings)
        val rows = listOf("Hide the logo", "Language", "Speed", "Quality on Wi-Fi", "Hide the Music tab", "Home feed off",
            "SponsorBlock", "Daily limit", "Pause watch history", "Check for updates")
        // zip pairs by position, so rows must follow CATS order; zip stops at the shorter list, so
        // any CATS entry past the tenth goes unchecked.
        for ((c, row) in CATS.zip(rows)) {
            // Titles pass through tr, so the test matches whatever text the current language
            // gives.
            until { shows(tr(c.title)) }
            rule.onAllNodesWithText(tr(c.title))[0].performClick()   // its card (not the Music tab)
            until { app.current == Screen.SettingsPage(c.key) && shows(row) }
            // Back returns to the settings list, so the next category's card can be found.
            rule.runOnIdle { app.back() }
        }
        go(Screen.SettingsPage("feeds"))
        until { shows("Hide Shorts") }
        click("Hide Shorts")
        until { app.store.settings.value.hideShorts }
        // flush writes the settings to disk first; without it the Store below may read the older
        // file.
        rule.runOnIdle { app.store.flush() }
        // A new Store over the same dataDir shows that the change reached the files and is not
        // only held in memory.
        assertTrue(Store(app.platform.dataDir).settings.value.hideShorts)
    }

    @Test fun importFillsTheTitlesOfEntriesGivenByIdAlone() {
        // The file picker belongs to the activity; results reach it from STARTED on.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().start().get()
        // The app launches the picker from platform.activity, so it has to be this started
        // activity to receive the result.
        ApplicationProvider.getApplicationContext<TubeApp>().platform.activity = main
        val file = File(main.cacheDir, "invidious.json").apply {
            // The file gives videos by id alone, so the titles checked below can only come from
            // lookups against the service.
            writeText("""{"subscriptions":["$lumen"],"watch_history":["lumenPrism1"],"playlists":[{"title":"Mine","videos":["lumenOrbit2"]}]}""")
        }
        go(Screen.SettingsPage("data"))
        until { shows("Import") }
        click("Import")
        // nextStartedActivityForResult hands back the picker intent the app started, and
        // receiveResult answers it with RESULT_OK and the file's Uri.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        until { app.store.lib.value.let { l -> l.hist.singleOrNull()?.title == "How a Prism Splits Light" &&
            l.playlists.values.singleOrNull()?.items?.singleOrNull()?.title == "Why Orbits Are Ellipses" } }
    }

    /**
     * The second page's video shows without any tap, so this search screen loads its next page on
     * its own.
     */
    @Test fun searchLoadsItsNextPage() {
        go(Screen.Search("ridge"))
        until { shows("Speedrun Practice Session") }
        until { shows("Steepest Hill Sprint") }   // three results a page: the short comes with the second
    }

    // 320dp wide: wider windows freeze a dialog holding a text field under Robolectric (its issue 8460).
    @Test @Config(qualifiers = "w320dp-h1400dp")
    fun searchRefinesTheLoadedResults() {
        // Sets a minimum above the maximum, checks that the error blocks OK, clears the maximum,
        // and runs a new query under the one remaining filter.
        go(Screen.Search("lumen"))
        until { shows("Filters") }
        click("Filters"); click("View count range")
        until { shows("Minimum views") }
        rule.onNode(hasSetTextAction() and hasText("Minimum views")).performTextReplacement("100000")
        rule.onNode(hasSetTextAction() and hasText("Maximum views")).performTextReplacement("50000")
        // 50000 is below 100000, so the range is refused.
        until { shows("Maximum views must be at least the minimum") }
        rule.onNodeWithText("OK").assertIsNotEnabled()
        // Clearing the maximum leaves only the minimum, which lifts the error so OK can be tapped.
        rule.onNode(hasSetTextAction() and hasText("Maximum views")).performTextReplacement("")
        click("OK")
        // The chip counts the active filters: one, the minimum.
        until { shows("Filters · 1") }
        rule.onNode(hasSetTextAction()).performTextReplacement("ridge")
        rule.onNode(hasSetTextAction()).performImeAction()
        // Of the first page's two videos only the trail run has 100,000 views; the next page comes on request.
        until { shows("Trail Running: First 10K") && !shows("Speedrun Practice Session") && shows("Load more results") }
        assertTrue(rule.onAllNodes(hasText("1 of 2 loaded videos match", substring = true)).fetchSemanticsNodes().isNotEmpty())
        click("Load more results")
        // After the tap the second page joins, and the list reports that no more pages remain.
        until { shows("Steepest Hill Sprint") && shows("No more results to load.") }
    }

    @Test fun engineUpdateRowReportsTheCheck() {
        go(Screen.SettingsPage("about"))
        until { shows("Update the YouTube engine") }
        click("Update the YouTube engine")
        // The row must report that its check failed rather than stay silent.
        until { shows("Couldn't reach GitHub. Try again later.") }
    }

    // 320dp wide, as above: the sign-in dialog holds text fields.
    @Test @Config(qualifiers = "w320dp-h1400dp")
    fun serverSignInSaysWhatWentWrong() {
        go(Screen.SettingsPage("data"))
        // The server field is found by this label as well, in the text-field lookup below.
        val server = tr("DaldeNo server")   // the brand's name stands in the label
        until { shows(server) }
        click(server)
        until { shows("User name") }
        // The address and user name come from stubs.Stubs, so only the password is wrong.
        rule.onNode(hasSetTextAction() and hasText(server)).performTextReplacement(stubs.Stubs.server)
        rule.onNode(hasSetTextAction() and hasText("User name")).performTextReplacement(stubs.Stubs.USER)
        rule.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("wrong")
        click("Sign in")
        // The failed sign-in must show this exact message.
        until { shows("The user name or password is wrong") }
    }
}
