/*
 * Exercises the cast HTTP server directly over loopback. It covers a proxied local file served by
 * byte range and to HEAD, and refused past its end, and a path that was never handed out. It also
 * covers text served under a generated URL with its extension, playlist rewriting, and forget,
 * after which earlier URLs stop working.
 */
package app.daldeno.cast

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CastServerTest {
    /**
     * Returns the status, the headers with the first value per name, and the body. It reads the
     * error stream for codes 400 and up, and gives an empty body when there is no stream.
     */
    private fun get(url: String, range: String? = null, method: String = "GET"): Triple<Int, Map<String, String>, ByteArray> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        range?.let { c.setRequestProperty("Range", it) }
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        // HttpURLConnection keys the status line under null in its header map, so that entry is
        // dropped.
        return Triple(c.responseCode, c.headerFields.filterKeys { it != null }.mapValues { it.value.first() }, body)
    }

    @Test fun servesLocalFilesByRangeAndRefusesOthers() {
        val f = File.createTempFile("cast", ".webm").apply { writeBytes(ByteArray(100) { it.toByte() }); deleteOnExit() }
        val base = CastServer.base("127.0.0.1")
        // proxy registers the file URI and returns a URL on base that serves it.
        val url = CastServer.proxy(base, f.toURI().toString())

        // Asks for bytes 10 to 19 inclusive, which is ten bytes; the file holds the values 0 to 99
        // in order, so the body must be 10 to 19.
        val (code, h, body) = get(url, "bytes=10-19")
        assertEquals(206, code)
        assertEquals("bytes 10-19/100", h["Content-Range"])
        assertEquals("video/webm", h["Content-Type"])
        assertEquals((10..19).map { it.toByte() }, body.toList())
        assertEquals(200, get(url, method = "HEAD").first)
        // A range starting at 100 in a 100-byte file begins past the last byte (99), so the answer
        // is 416.
        assertEquals(416, get(url, "bytes=100-").first)
        // A path that neither proxy nor text handed out gives 404.
        assertEquals(404, get("$base/0123456789abcdef01234567").first)

        val text = CastServer.text(base, "WEBVTT\n", "text/vtt", "vtt")
        assertTrue(text.endsWith(".vtt"))
        assertEquals("WEBVTT\n", get(text).third.decodeToString())
        // A fetched playlist's segments go through the server, but a file: entry in it is not served.
        val list = CastServer.text(base, "#EXTM3U\nseg1.ts\n${f.toURI()}\n", "application/vnd.apple.mpegurl", "m3u8")
        val lines = get(CastServer.proxy(base, list)).third.decodeToString().lines()
        // The relative segment line is rewritten to a URL on the server's base.
        assertTrue(lines[1].startsWith("$base/"))
        // The file: line is passed through unchanged instead of being proxied.
        assertEquals(f.toURI().toString(), lines[2])
        CastServer.forget()
        // forget drops the registrations, so the file URL handed out earlier now gives 404.
        assertEquals(404, get(url).first)
    }
}
