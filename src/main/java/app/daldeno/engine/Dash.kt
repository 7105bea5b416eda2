package app.daldeno.engine

/**
 * Builds a static on-demand DASH manifest from a stream's indexed formats.
 */
object Dash {

    /**
     * [codecs] is the preferred codec family order: the first family present
     * among the playable video formats is used for all video representations.
     */
    fun manifest(s: Stream, codecs: List<String>, maxHeight: Int = Int.MAX_VALUE, filter: (Format) -> Boolean = { true }): String {
        // Only formats with an index range can be addressed via SegmentBase;
        // if none is playable, fall back to the lowest indexed one.
        val playable = s.video.filter { it.indexRange != null && filter(it) }
            .ifEmpty { s.video.filter { it.indexRange != null }.sortedBy { it.height }.take(1) }
        // If no listed family is present, the family of the first playable format is used.
        val family = codecs.firstOrNull { family -> playable.any { it.codecFamily == family } }
            ?: playable.firstOrNull()?.codecFamily
        // Within the chosen family, cap by height; if nothing fits, keep the lowest.
        val sel = playable.filter { it.codecFamily == family && it.height <= maxHeight }
            .ifEmpty { playable.filter { it.codecFamily == family }.sortedBy { it.height }.take(1) }
        val aud = s.audio.filter { it.indexRange != null }
        // A zero or negative length is written as PT1S, so the duration stays positive.
        val dur = s.lengthSec.coerceAtLeast(1)

        val b = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        b.append("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" ")
        b.append("profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\" ")
        b.append("type=\"static\" minBufferTime=\"PT1.5S\" ")
        b.append("mediaPresentationDuration=\"PT${dur}S\">")
        b.append("<Period>")

        // Adaptation set ids run on across video and audio sets.
        var i = 0
        // Video sets take ids first and audio continues the count; two video mime types give audio
        // ids starting at 2.
        sel.groupBy { it.mime }.entries.forEach { (mime, reps) ->
            b.append("<AdaptationSet id=\"${i++}\" contentType=\"video\" mimeType=\"$mime\" ")
            b.append("subsegmentAlignment=\"true\" startWithSAP=\"1\">")
            for (f in reps.sortedBy { it.bitrate }) {
                b.append("<Representation id=\"${f.itag}\" codecs=\"${x(f.codecs)}\" ")
                b.append("width=\"${f.width}\" height=\"${f.height}\" bandwidth=\"${f.bitrate}\"")
                // Formats with fps of zero or less get no frameRate attribute.
                if (f.fps > 0) b.append(" frameRate=\"${f.fps}\"")
                b.append(">").append(base(f)).append("</Representation>")
            }
            b.append("</AdaptationSet>")
        }
        // One adaptation set per mime type and audio track; the language is the
        // track id's prefix before the first '.'.
        aud.groupBy { it.mime to (it.audioTrack ?: "") }.entries.forEach { (k, reps) ->
            val (mime, atId) = k
            // A track id "en.4" gives lang "en"; an empty track id gives no lang.
            val lang = atId.substringBefore('.').takeIf { it.isNotEmpty() }
            b.append("<AdaptationSet id=\"${i++}\" contentType=\"audio\" mimeType=\"$mime\" subsegmentAlignment=\"true\"")
            if (lang != null) b.append(" lang=\"${x(lang)}\"")
            // The label and role come from the first format of the set only.
            reps.first().audioTrackName?.let { b.append(" label=\"${x(it)}\"") }
            b.append(">")
            b.append("<Role schemeIdUri=\"urn:mpeg:dash:role:2011\" value=\"${if (reps.first().audioDefault) "main" else "dub"}\"/>")
            for (f in reps.sortedBy { it.bitrate }) {
                // The track suffix keeps representation ids unique when one itag appears in
                // several audio tracks.
                val sfx = if (atId.isNotEmpty()) "-$atId" else ""
                b.append("<Representation id=\"${f.itag}$sfx\" codecs=\"${x(f.codecs)}\" bandwidth=\"${f.bitrate}\" audioSamplingRate=\"${f.sampleRate}\">")
                b.append("<AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"${f.channels}\"/>")
                b.append(base(f)).append("</Representation>")
            }
            b.append("</AdaptationSet>")
        }

        return b.append("</Period></MPD>").toString()
    }

    private fun base(f: Format): String {
        val ir = f.initRange
        // Every caller filters on a non-null indexRange; any other format would throw here.
        val ix = f.indexRange!!
        return "<BaseURL>${x(f.url)}</BaseURL>" +
            "<SegmentBase indexRange=\"${ix.first}-${ix.last}\">" +
            (if (ir != null) "<Initialization range=\"${ir.first}-${ir.last}\"/>" else "") +
            "</SegmentBase>"
    }

    // Escapes text for use in XML attributes and elements.
    private fun x(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")
}
