// The video service's media and image hosts: googlevideo `/videoplayback` (media/video.mp4 and
// media/audio.m4a, two seconds of DASH-ready H.264/AAC, served with Range for every video) and
// i.ytimg.com / yt3.ggpht.com / googleusercontent images (small generated PNGs).
// The media files were made once with ffmpeg: a 160x90 testsrc over a 640x360 colour at 10 fps,
// libx264 baseline 20k; sine 440 Hz aac 16k mono; both -t 2 -movflags +dash+global_sidx
// -frag_duration 1000000.
package stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

class Fmt(val itag: Int, file: String, val mime: String, val codecs: String, val w: Int = 0, val h: Int = 0) {
    val bytes: ByteArray by lazy { File(Stubs.dir, "media/$file").readBytes() }
    /** The sidx box; everything before it is the init segment. */
    val index: LongRange by lazy {
        var p = 0
        while (String(bytes, p + 4, 4) != "sidx") p += ByteBuffer.wrap(bytes, p, 4).int
        p.toLong() until p + ByteBuffer.wrap(bytes, p, 4).int
    }
    val init get() = 0L until index.first
    val bitrate get() = bytes.size * 8 / 2
    val video get() = mime.startsWith("video")
    val type get() = "$mime; codecs=\"$codecs\""
}

object Media {
    const val DURATION_MS = 2000
    val formats = listOf(
        Fmt(134, "video.mp4", "video/mp4", "avc1.42c01e", 640, 360),
        Fmt(140, "audio.m4a", "audio/mp4", "mp4a.40.2"),
    )

    /**
     * While on, a media URL answers one range (at most half the file) and then 403, as an expired
     * URL does, until the player reply is fetched again. A system property, like Stubs.down.
     */
    fun expireAfterOneRange(on: Boolean) { if (on) System.setProperty("daldeno.stub.expire", "1") else System.clearProperty("daldeno.stub.expire") }
    /** Ranges served per "id/itag" since the player reply last gave out its URL. */
    private val served = ConcurrentHashMap<String, Int>()

    /** The googlevideo URL of [f] for video [id]; it expires in six hours. */
    fun url(id: String, f: Fmt): String {
        served.remove("$id/${f.itag}")   // a fresh URL serves again
        return "https://rr1---sn-stub.googlevideo.com/videoplayback?expire=" +
            (System.currentTimeMillis() / 1000 + 21600) + "&id=$id&itag=${f.itag}&source=youtube&mime=" +
            f.mime.replace("/", "%2F") + "&clen=${f.bytes.size}&dur=2.000"
    }

    fun serve(r: Req): Res {
        val f = formats.firstOrNull { it.itag.toString() == r.q("itag") }
        if (f == null || Catalog.video(r.q("id")) == null) return Res(403, ByteArray(0), "text/plain")
        if (System.getProperty("daldeno.stub.expire") == null) return ranged(r, f.bytes, f.mime)
        if (served.merge("${r.q("id")}/${f.itag}", 1, Int::plus)!! > 1) return Res(403, ByteArray(0), "text/plain")
        return ranged(r, f.bytes, f.mime, f.bytes.size / 2)
    }

    private val images = ConcurrentHashMap<String, ByteArray>()

    /** A thumbnail (16:9 under /vi/), a storyboard sheet of 5x5 frames (/sb/) or a square avatar/cover; colour from the path. */
    fun image(path: String): Res {
        val (w, h) = if (path.startsWith("/vi")) 160 to 90 else if (path.startsWith("/sb/")) 800 to 450 else 88 to 88
        val c = path.hashCode() and 0xFFFFFF or 0x404040
        return Res(200, images.getOrPut(path) { png(w, h) { _, y -> if (y > h * 3 / 4) c xor 0xFFFFFF else c } }, "image/png")
    }

    private fun png(w: Int, h: Int, rgb: (Int, Int) -> Int): ByteArray {
        val raw = ByteArrayOutputStream()
        DeflaterOutputStream(raw).use { z ->
            for (y in 0 until h) {
                z.write(0)
                for (x in 0 until w) rgb(x, y).let { z.write(it shr 16); z.write(it shr 8); z.write(it) }
            }
        }
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val td = type.toByteArray() + data
            d.writeInt(data.size); d.write(td); d.writeInt(CRC32().apply { update(td) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(byteArrayOf(8, 2, 0, 0, 0)).array())
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
