/*
 * Checks that Vtt.clean and Vtt.lines reduce an auto-caption track to cues that hold only newly
 * added text, with overlapping times clipped.
 */
package app.daldeno.engine

import org.junit.Assert.assertEquals
import org.junit.Test

class VttTest {
    // An auto-caption track: each cue re-prints the previous line, cues overlap, one lasts 10 ms.
    private val auto = """WEBVTT
Kind: captions

00:00:01.000 --> 00:00:04.000 align:start position:0%
<c>hello</c><00:00:01.500><c> there</c>

00:00:03.000 --> 00:00:06.000
hello there
general&nbsp;kenobi

00:00:06.000 --> 00:00:06.010
blip

1:00:00.000 --> 1:00:02.500
late
"""

    /**
     * The first cue ends at 3.000, where the next one begins, and the second keeps only the line
     * it adds. The 10 ms blip cue is gone, and 1:00:00 gains its leading zero.
     */
    @Test fun cleanKeepsOnlyNewLinesAndClipsOverlaps() {
        assertEquals(
            "WEBVTT\n\n00:00:01.000 --> 00:00:03.000\nhello there\n\n" +
                "00:00:03.000 --> 00:00:06.000\ngeneral kenobi\n\n01:00:00.000 --> 01:00:02.500\nlate\n\n",
            Vtt.clean(auto),
        )
    }

    /**
     * CRLF line ends give the same cues, and 1:00:00.000 becomes 3,600,000 ms.
     */
    @Test fun linesAreFlatAndTimed() {
        assertEquals(
            listOf(Vtt.Line(1_000, 3_000, "hello there"), Vtt.Line(3_000, 6_000, "general kenobi"), Vtt.Line(3_600_000, 3_602_500, "late")),
            Vtt.lines(auto.replace("\n", "\r\n")),
        )
        assertEquals(emptyList<Vtt.Line>(), Vtt.lines("WEBVTT\n\nno cues here\n"))
    }
}
