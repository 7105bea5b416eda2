/*
 * Builds a small Stream with four video formats and two audio tracks, then checks the DASH
 * manifest, the HLS master playlist and the HLS media playlist made from a sidx box. The v helper
 * derives every video field from the height, so expected widths and bandwidths follow from it.
 * Format 18 has no index range.
 */
package app.daldeno.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ManifestTest {
    /**
     * For height 720 this gives width 1280, bandwidth 720000, frame rate 30, init bytes 0-99 and
     * index bytes 100-199.
     */
    private fun v(itag: Int, codecs: String, h: Int, mime: String = "video/mp4") =
        Format(itag, "https://v/$itag?a=1&b=2", mime, codecs, h * 16 / 9, h, 30, h * 1000, initRange = 0L..99, indexRange = 100L..199)
    private val en = Format(140, "https://v/140?acont=original", "audio/mp4", "mp4a.40.2", bitrate = 128_000, sampleRate = 44100,
        initRange = 0L..9, indexRange = 10L..19, audioTrack = "en.4", audioTrackName = "English original", audioDefault = false)
    private val de = en.copy(itag = 139, url = "https://v/139", audioTrack = "de.3", audioTrackName = "Deutsch", bitrate = 48_000)
    private val s = Stream("x", "t", "a", "c", 0, 0, "", emptyList(), false, null,
        listOf(v(137, "avc1.640028", 1080), v(22, "avc1.64001F", 720), v(248, "vp9", 1080, "video/webm"), v(18, "avc1.42001E", 360).copy(indexRange = null)),
        listOf(en, de), emptyList(), 0, "test")

    @Test fun dashTakesTheFirstPresentCodecUpToTheHeight() {
        // There is no av1 format, so h264 is taken; the 720 cap drops 137 and format 18 lacks an
        // index range, which leaves 22 as the only video rung.
        val mpd = Dash.manifest(s, listOf("av1", "h264", "vp9"), maxHeight = 720)
        assertTrue(mpd.contains("mediaPresentationDuration=\"PT1S\""))
        assertTrue(mpd.contains("<Representation id=\"22\" codecs=\"avc1.64001F\" width=\"1280\" height=\"720\" bandwidth=\"720000\" frameRate=\"30\">"))
        // The ampersand in the URL is escaped for XML, and ranges are written as first-last.
        assertTrue(mpd.contains("<BaseURL>https://v/22?a=1&amp;b=2</BaseURL><SegmentBase indexRange=\"100-199\"><Initialization range=\"0-99\"/>"))
        assertFalse(mpd.contains("id=\"137\"") || mpd.contains("id=\"248\"") || mpd.contains("id=\"18\""))
        // Audio ids join the itag and the track, and the language is the part of the track id
        // before the dot.
        assertTrue(mpd.contains("lang=\"en\" label=\"English original\"><Role schemeIdUri=\"urn:mpeg:dash:role:2011\" value=\"dub\"/><Representation id=\"140-en.4\""))
        // A filter that lets nothing play still leaves the lowest indexed format.
        assertTrue(Dash.manifest(s, listOf("h264"), filter = { false }).contains("<Representation id=\"22\""))
        // With no listed codec present, the first playable format's family still gives video.
        assertTrue(Dash.manifest(s, listOf("av1")).contains("<Representation id=\"137\""))
    }

    @Test fun hlsMasterPutsTheOriginalAudioAndThe720pRungFirst() {
        val m = Hls.master(s) { "/m/${it.itag}" }
        // The English track is marked as default even though its audioDefault flag is false.
        assertTrue(m.contains("NAME=\"English original\",LANGUAGE=\"en\",DEFAULT=YES"))
        assertTrue(m.contains("NAME=\"Deutsch\",LANGUAGE=\"de\",DEFAULT=NO"))
        // The 720p rung comes before 137 at 1080.
        assertTrue(m.indexOf("/m/22\n") < m.indexOf("/m/137\n"))
        // Bandwidth 848000 is the 720000 of format 22 plus the 128000 of the English track, and
        // the codecs list joins video and audio.
        assertTrue(m.contains("#EXT-X-STREAM-INF:BANDWIDTH=848000,RESOLUTION=1280x720,FRAME-RATE=30,CODECS=\"avc1.64001F,mp4a.40.2\",AUDIO=\"a\""))
        assertTrue(Hls.playable(s))
        // Without audio the stream cannot play through HLS.
        assertFalse(Hls.playable(s.copy(audio = emptyList())))
    }

    @Test fun hlsMediaFromSidx() {
        fun u32(n: Long) = byteArrayOf((n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
        // version 0 sidx, timescale 1000, two references of 300 and 500 bytes, 2.0 s and 1.5 s.
        val sidx = u32(56) + "sidx".toByteArray() + byteArrayOf(0, 0, 0, 0) + u32(1) + u32(1000) + u32(0) + u32(0) +
            byteArrayOf(0, 0, 0, 2) + u32(300) + u32(2000) + u32(0) + u32(500) + u32(1500) + u32(0)
        // Format 22, with init bytes 0-99 and index bytes 100-199.
        val f = s.video[1]
        val segs = Hls.segments(f, sidx)!!
        // Segments start right after the index range: 300 bytes at 200, then 500 bytes at 200 plus
        // 300.
        assertEquals(listOf(200L to 300L, 500L to 500L), segs.map { it.offset to it.size })
        val media = Hls.media(f, "u", segs)
        // The target duration is the longest segment, 2.0 s, written as 2.
        assertTrue(media.contains("#EXT-X-TARGETDURATION:2\n"))
        // The map points at the 100 init bytes at offset 0.
        assertTrue(media.contains("#EXT-X-MAP:URI=\"u\",BYTERANGE=\"100@0\"\n#EXTINF:2.0,\n#EXT-X-BYTERANGE:300@200\nu\n#EXTINF:1.5,"))
        // Cut to 31 or 50 of its 56 bytes, the box yields null instead of partial segments.
        assertNull(Hls.segments(f, sidx.copyOf(31)))
        assertNull(Hls.segments(f, sidx.copyOf(50)))
    }
}
