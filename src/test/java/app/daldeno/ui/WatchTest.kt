/*
 * Plays videos on the phone watch page and checks the player's state, the playback state and the
 * texts shown. Each test gets its state from openApp with no setup, then calls watch, which starts
 * a video through AppState.watch and waits until the player reports a duration. After that it taps
 * controls by text or content description, or sends player states and looper time straight in, and
 * waits with until. Comments, chapters, segments and up next are read from app.playback once each
 * has loaded.
 */
package app.daldeno.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import app.daldeno.cast.Lan
import app.daldeno.engine.Video
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The phone watch page through App(state), behind the access gate, on the video-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class WatchTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var app: AppState

    /**
     * No setup runs, so no topics are picked and the settings start as openApp leaves them.
     */
    @Before fun open() { app = openApp(rule) }

    // The main looper runs what the app posts to it (Dispatchers.Main) while the test waits.
    private fun until(what: () -> Boolean) = rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); what() }
    /**
     * Waits up to 20 s for the text, matched exactly or, with sub, as a substring; waitUntil
     * throws when the time runs out.
     */
    private fun shown(text: String, sub: Boolean = false) = until { rule.onAllNodes(hasText(text, substring = sub)).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String, sub: Boolean = false) {
        shown(text, sub)
        // Scrolls the first match into view where it can; performScrollTo throws for a node with
        // no scrollable parent, and runCatching lets the tap go ahead anyway.
        rule.onAllNodes(hasText(text, substring = sub)).onFirst().also { runCatching { it.performScrollTo() } }.performClick()
    }
    private fun tapIcon(label: String) {
        until { rule.onAllNodes(hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty() }
        // Waits for the icon first, then taps the first node with that label.
        rule.onAllNodes(hasContentDescription(label)).onFirst().performClick()
    }
    // Scrolls the page (the first lazy list) to the text.
    private fun scrollTo(text: String) = rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text, substring = true))
    /**
     * The optional queue lets up-next tests follow one video with another.
     */
    private fun watch(id: String, queue: List<Video> = emptyList()) {
        rule.runOnIdle { app.watch(Video(id, ""), queue) }
        // A duration above zero means the stream has loaded; controls acted on earlier would find
        // no media.
        until { app.player.state.value.durationMs > 0 }
    }

    @Test fun opensWithDetailsAndControls() {
        watch("lumenPrism1")
        shown("How a Prism Splits Light"); shown("Lumen Labs"); shown("1,234,567 views", sub = true)
        // The state is read before the tap, so the test works whether or not the video started
        // playing.
        val playing = app.player.state.value.playing
        tapIcon(if (playing) "Pause" else "Play")
        until { app.player.state.value.playing != playing }
        // SetProgress at 0.5 asks for half the duration; any position above zero shows the seek
        // went through.
        rule.onAllNodes(hasContentDescription("Seek bar")).onFirst().performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        until { app.player.state.value.positionMs > 0 }
    }

    @Test fun speedAndQualityFromTheSheet() {
        watch("lumenPrism1")
        tapIcon("Settings"); tap("Speed"); tap("1.5x")
        until { app.player.state.value.speed == 1.5f }
        tapIcon("Settings"); tap("Quality"); tap("360p")
        // Quality is checked by the height the player reports.
        until { app.player.state.value.height == 360 }
    }

    @Test fun captionsLoadAndShow() {
        watch("lumenPrism1")
        tapIcon("Captions")
        // Requires both a loaded caption track and the captions setting turned on.
        until { app.player.state.value.captions != null && app.store.settings.value.captions }
    }

    @Test fun commentsLoadASecondPage() {
        watch("lumenPrism1")
        // The comments section appears only once the details carry a comments token.
        until { app.playback.details?.commentsToken != null }
        scrollTo("Comments"); tap("Comments", sub = true)
        shown("This is the clearest take", sub = true)
        // Five comments a page: this one, the sixth, comes from the next page.
        until { runCatching { rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("@ridgerunner · 2 days ago")) }.isSuccess }
    }

    @Test fun chapterCardJumps() {
        watch("lumenPrism1")
        // Chapter cards exist only after the chapters have loaded.
        until { app.playback.chapters.isNotEmpty() }
        scrollTo("Refraction"); tap("Refraction")
        until { app.player.state.value.positionMs > 0 }
    }

    @Test fun sponsorSegmentIsSkipped() {
        watch("lumenPrism1")
        until { app.playback.segments.isNotEmpty() }
        // first throws unless the video has a segment of category "sponsor".
        val seg = app.playback.segments.first { it.category == "sponsor" }
        // A playing state 500 ms inside the segment; the skip happens within onPlayerState, so
        // justSkipped is set by the time runOnIdle returns.
        rule.runOnIdle { app.playback.onPlayerState(app.player.state.value.copy(playing = true, positionMs = seg.startMs + 500), Ref.LongRef()) }
        assertEquals(seg, app.playback.justSkipped)
        shown("skipped", sub = true)
    }

    @Test fun sleepTimerPauses() {
        watch("lumenPrism1")
        // Playback starts first, so the timer has something to pause.
        rule.runOnIdle { app.player.play() }
        tapIcon("Settings"); tap("Sleep timer"); tap("10 minutes")
        // Moves the main looper's clock on 10 minutes, running the timer's posted work.
        rule.runOnIdle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10)) }
        // sleepAt reads 0 once the timer has fired.
        until { !app.player.state.value.playing && app.playback.sleepAt == 0L }
    }

    @Test fun nextVideoStartsAtTheEnd() {
        // With upNextSec at 0 the next video starts at the end without showing its card.
        app.store.settings.update { it.copy(upNextSec = 0) }
        watch("lumenPrism1", listOf(Video("lumenOrbit2", "Why Orbits Are Ellipses")))
        // Seeking to the duration puts playback at the end of the video.
        rule.runOnIdle { app.player.play(); app.player.seekTo(app.player.state.value.durationMs) }
        until { app.current == Screen.Watch("lumenOrbit2") }
        assertEquals("lumenOrbit2", app.playback.video?.id)
    }

    @Test fun upNextCardPlaysNow() {
        watch("lumenPrism1", listOf(Video("lumenOrbit2", "Why Orbits Are Ellipses")))
        // With the setting left alone, reaching the end shows the up-next card with its "Play now"
        // button.
        rule.runOnIdle { app.player.seekTo(app.player.state.value.durationMs) }
        tap("Play now")
        until { app.playback.video?.id == "lumenOrbit2" }
    }

    @Test fun seekingBackAfterTheEndCancelsUpNextTillItEndsAgain() {
        watch("lumenPrism1", listOf(Video("lumenOrbit2", "Why Orbits Are Ellipses")))
        rule.runOnIdle { app.player.seekTo(app.player.state.value.durationMs) }
        until { app.playback.upNext != null }
        // A seek back to the start must drop the pending up-next.
        rule.runOnIdle { app.player.seekTo(0) }
        until { app.playback.upNext == null }
        // Six seconds of looper time pass, and the first video must still be playing afterwards.
        rule.runOnIdle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)) }
        assertEquals("lumenPrism1", app.playback.video?.id)
        rule.runOnIdle { app.player.seekTo(app.player.state.value.durationMs) }   // to the end once more: up next comes again
        tap("Play now")
        until { app.playback.video?.id == "lumenOrbit2" }
    }

    @Test fun transcriptOpens() {
        watch("lumenPrism1")
        tap("Transcript")
        shown("We bend white light through a glass prism", sub = true)
    }

    @Test fun commentRepliesOpen() {
        watch("kitchBread1")
        until { app.playback.details?.commentsToken != null }
        scrollTo("Comments"); tap("Comments", sub = true)
        // Matches the reply count text exactly as the page writes it.
        tap("1 replies")
        shown("Thanks @ridgerunner, glad it helped!", sub = true)
    }

    @Test fun smartCardShowsKeywords() {
        watch("kitchBread1")
        // scrollTo throws until the card exists, so it is retried inside until.
        until { runCatching { scrollTo("This video at a glance") }.isSuccess }
        shown("#dough")
    }

    @Test fun sendToANearbyDevice() {
        stubs.CastStubs.start()
        // The nearby setting is turned on before watching, so the watch page offers other devices.
        app.store.settings.update { it.copy(nearby = true) }
        watch("lumenPrism1")
        // Bound after the app's Lan: a unicast to the shared port reaches the socket bound last.
        val got = LinkedBlockingQueue<Map<String, String>>()
        // The peer's callback runs on its socket thread, so the messages go into a blocking queue
        // that the test thread can read.
        val peer = Lan().apply { start("peer0002", "Peer TV", "tv") { _, _, m -> got += m } }
        tap("Other device"); tap("Peer TV")
        // The open message must name the playing video and carry a vp field.
        until { got.any { it["c"] == "open" && it["v"] == "lumenPrism1" && it["vp"] != null } }
        peer.stop(); app.near.sync(false)
    }

    @Test fun kidsTimeUsedUpPauses() {
        // A PIN, one allowed channel and a limit of 1, set before the video starts.
        app.setKids(true, "1234", listOf("UCLumenLabsScience00000a"), 1)
        watch("lumenPrism1")
        rule.runOnIdle { app.player.play() }
        until { app.player.state.value.playing }
        // Records 60 s on the allowed channel and then seeks; the time-up notice must show and
        // playback must stop.
        rule.runOnIdle { app.store.addWatch(Video("lumenPrism1", "", "", "UCLumenLabsScience00000a"), 60, false); app.player.seekTo(1000) }
        shown(KIDS_TIME_UP)
        until { !app.player.state.value.playing }
    }

    @Test fun signInWallShowsTheNetworkAdvice() {
        stubs.YouTubeStub.signInWall(true)
        try {
            // Runs before the watch, so this id meets the wall set above.
            Streams.forget("ridgeTrail1")
            rule.runOnIdle { app.watch(Video("ridgeTrail1", "")) }
            shown(BOT_CHECK)
        } finally { stubs.YouTubeStub.signInWall(false) }
    }

    @Test @Config(qualifiers = "w400dp-h1400dp")   // the first page's end shows, so the next page is asked for unscrolled
    fun commentsPageOnWhileTheirEndShows() {
        watch("lumenPrism1")
        until { app.playback.details?.commentsToken != null }
        scrollTo("Comments"); tap("Comments", sub = true)
        // The sixth comment, from the next page, shows without any scroll.
        shown("@ridgerunner · 2 days ago")
    }

    @Test fun channelLineShowsTheSubscriberCount() {
        watch("lumenPrism1")
        // The expected text is built from the catalog's own count, so it follows the catalog if
        // that count changes.
        shown(stubs.Catalog.short(stubs.Catalog.lumen.subs) + " subscribers")   // the service's whole text, once
    }
}
