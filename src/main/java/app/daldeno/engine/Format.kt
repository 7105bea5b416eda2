package app.daldeno.engine

import java.util.Locale
import kotlin.ranges.LongRange
import kotlin.text.Regex
import kotlin.text.RegexOption

data class Format(
    val itag: Int,
    val url: String,
    val mime: String,
    val codecs: String,
    val width: Int = 0, val height: Int = 0, val fps: Int = 0,
    val bitrate: Int = 0, val contentLength: Long = 0,
    val initRange: LongRange? = null, val indexRange: LongRange? = null,
    val qualityLabel: String = "", val sampleRate: Int = 0, val channels: Int = 2,
    val audioTrack: String? = null,       // "en.4" → keep the "en" part
    val audioTrackName: String? = null,
    val audioDefault: Boolean = true,
    val drc: Boolean = false,
) {
    /**
     * Any mime not starting with "video", audio included, counts as non-video.
     */
    val isVideo: Boolean get() = mime.startsWith("video")
    /**
     * A track id with nothing before the dot, such as ".4", yields null rather than an empty
     * language.
     */
    val audioLang: String? get() = audioTrack?.substringBefore('.')?.ifEmpty { null }
    /** Audio stream content type from the URL's `acont` parameter, lowercased;
     *  null when absent. */
    val audioContent: String? get() = Regex("acont(?:=|%3D)([a-z-]+)", RegexOption.IGNORE_CASE)
        .find(url)?.groupValues?.get(1)?.lowercase(Locale.ROOT)
    /** "av1" | "vp9" | "h264" | "opus" | "aac", or the raw codecs string otherwise. */
    val codecFamily: String get() = when {
        codecs.startsWith("av01") -> "av1"
        // Both the short "vp9" and the four-character "vp09" prefixes count as VP9.
        codecs.startsWith("vp9") || codecs.startsWith("vp09") -> "vp9"
        codecs.startsWith("avc1") -> "h264"
        codecs.startsWith("opus") -> "opus"
        codecs.startsWith("mp4a") -> "aac"
        else -> codecs
    }
}
