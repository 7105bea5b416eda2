/*
 * Drives the music screens of App(state) on a tall screen so whole lists fit, with Music picked as
 * a topic when the app opens. Most tests first play the Harbor Lights album and open Now playing
 * through playAlbum. They then act on the queue, likes, lyrics or a song row's menu. Helpers click
 * by text, measure a row's top in root coordinates and poll with until; only the radio test also
 * idles the main looper.
 */
package app.daldeno.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import app.daldeno.engine.Video
import app.daldeno.rec.Learn
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Music, album, artist, now playing and lyrics through App(state), behind the access gate, on the video-service and LRCLIB stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")   // tall enough that the lists show whole
class MusicTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var app: AppState
    /**
     * The album screen that search and the song menu should reach, and that playAlbum opens.
     */
    private val album = Screen.Album("MPREb_NovaHarborLights01", "Harbor Lights")

    @Before fun open() { app = openApp(rule) { Learn.pickTopics(store, listOf("Music")) } }

    private fun go(s: Screen) = rule.runOnIdle { app.go(s) }
    private fun shows(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    /**
     * Unlike the other test classes, this until does not run the main looper itself.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(20_000, what)
    private fun click(t: String, i: Int = 0) = rule.onAllNodesWithText(t)[i].performClick()
    /**
     * Top edge, in root coordinates, of the first node with the text.
     */
    private fun top(t: String) = rule.onAllNodesWithText(t)[0].fetchSemanticsNode().boundsInRoot.top

    /** The album played from its page, then Now playing. */
    private fun playAlbum() {
        go(album)
        until { shows("Play all") }
        click("Play all")
        // Play all starts from the album's first song.
        until { app.playback.song?.id == "novaHarbor1" }
        go(Screen.NowPlaying)
        until { shows("Now playing") }
    }

    @Test fun searchMusicThenOpenAlbumAndArtist() {
        go(Screen.Music)
        rule.onNode(hasSetTextAction()).performTextInput("nova")
        // The IME action submits the search.
        rule.onNode(hasSetTextAction()).performImeAction()
        until { shows("Albums") && shows("Artists") && shows("Low Tide") }
        // The query is stored as the newest saved search.
        assertEquals("nova", app.store.music.value.searches.first())
        click("Harbor Lights")                       // the album's card comes first
        until { app.current == album && shows("Driftwood") }
        click("Nova Tide")                           // the album's artist
        // The artist screen opens with its description.
        until { app.current == Screen.Artist("UCNovaTideMusicArtist00d", "Nova Tide") && shows("Nova Tide writes quiet songs about the sea.") }
    }

    @Test fun playAlbumSeeQueueAndReorderIt() {
        playAlbum()
        click("Up next")
        until { shows("Low Tide") && shows("Driftwood") }
        // One row's height, taken from the gap between the tops of two neighbouring rows.
        val row = top("Driftwood") - top("Low Tide")
        // Driftwood's handle (the third song's) dragged up a row and a bit
        rule.onAllNodesWithContentDescription("Move")[1].performTouchInput { down(center); repeat(6) { moveBy(Offset(0f, -row * 0.22f)) }; up() }
        // Driftwood now comes second and Low Tide third.
        rule.runOnIdle { assertEquals(listOf("novaHarbor1", "novaDrift03", "novaTides02"), app.playback.songs.map { it.id }) }
    }

    @Test fun likeASongThenFindItOnTheMusicHome() {
        playAlbum()
        rule.onAllNodesWithContentDescription("Like")[0].performClick()
        // Liking adds the playing song, novaHarbor1, as the only liked song.
        rule.runOnIdle { assertEquals(listOf("novaHarbor1"), app.store.music.value.liked.map { it.id }) }
        go(Screen.Music)
        // The liked song is listed on the music home under Liked songs.
        until { shows("Liked songs") && shows("Harbor Lights") }
    }

    @Test fun lyricsShowAndFollowThePosition() {
        playAlbum()
        rule.runOnUiThread { app.player.pause() }                    // a still song clock lets the test idle
        click("Lyrics")
        until { shows("Harbor Lights (1)") && shows("Lyrics come from LRCLIB") }
        val start = top("Harbor Lights (1)")                         // just under the opening pause, which is at the anchor
        rule.runOnIdle { app.player.seekTo(185_000) }             // line 10 starts at 3:05
        until { top("From the album Harbor Lights (10)") < start }  // it came up to the anchor
        click("Harbor Lights (5)")                                  // a tap on a line seeks to it
        rule.runOnIdle { assertEquals(85_000L, app.player.state.value.positionMs) }
    }

    private fun searchNova() {
        go(Screen.Music)
        rule.onNode(hasSetTextAction()).performTextInput("nova")
        rule.onNode(hasSetTextAction()).performImeAction()
        until { shows("Low Tide") && shows("Driftwood") }
    }

    /** Picks [item] from the menu of the song row titled [song]. */
    private fun songMenu(song: String, item: String) {
        // A More button inside the row that shows the song's title.
        val more = hasContentDescription("More") and hasAnyAncestor(hasText(song))
        until { rule.onAllNodes(more).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(more)[0].performClick()
        // Waits for the menu before clicking its item.
        until { shows(item) }
        click(item)
    }

    @Test fun songMenuQueuesAfterTheVideoOrTheSong() {
        rule.runOnIdle { app.watch(Video("lumenPrism1", "")) }
        searchNova()
        songMenu("Low Tide", "Add to queue")
        songMenu("Driftwood", "Play next")
        // While a video plays, Play next puts Driftwood ahead of Low Tide, which was already
        // queued.
        rule.runOnIdle { assertEquals(listOf("novaDrift03", "novaTides02"), app.playback.queue.map { it.id }) }
        // While a song plays, both go into its song list, each with its message.
        go(Screen.Artist("UCNovaTideMusicArtist00d", "Nova Tide"))
        until { shows("Coastline (Acoustic)") }
        click("Low Tide")
        // Clicking Low Tide on the artist page plays it.
        until { app.playback.song?.id == "novaTides02" }
        songMenu("Coastline (Acoustic)", "Play next")
        until { shows("Plays next") }
        songMenu("Harbor Lights", "Add to queue")
        until { shows("Added to the queue") }
        rule.runOnIdle {
            // After the current song come Coastline, inserted next, then Driftwood, then Harbor
            // Lights at the end, where Add to queue put it.
            assertEquals(listOf("novaCoast04", "novaDrift03", "novaHarbor1"), app.playback.songs.drop(app.playback.songAt + 1).map { it.id })
            app.playback.skipNext()
            // Skipping goes to the song inserted with Play next.
            assertEquals("novaCoast04", app.playback.song?.id)
        }
    }

    @Test fun songMenuStartsRadio() {
        searchNova()
        songMenu("Low Tide", "Start radio")
        // The radio loads on the app's scope, which runs on the main looper.
        until { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); app.playback.song?.id == "novaTides02" && app.playback.songs.size > 1 }
    }

    @Test fun songMenuGoesToAlbumArtistAndVideo() {
        playAlbum()
        go(Screen.Music)
        // Listen again appears once the album has been played.
        until { shows("Listen again") }
        songMenu("Harbor Lights", "Go to album")
        // Go to album opens the album screen.
        until { app.current == album && shows("Driftwood") }
        songMenu("Driftwood", "Go to artist")
        until { app.current == Screen.Artist("UCNovaTideMusicArtist00d", "Nova Tide") && shows("Low Tide") }
        songMenu("Low Tide", "Watch video")
        // Watch video opens the song's video page and plays it as a video, not as music.
        until { app.current == Screen.Watch("novaTides02") && app.playback.video?.id == "novaTides02" && !app.playback.music }
    }
}
