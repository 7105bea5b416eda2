/*
 * Runs Net.get and Net.post against a local JDK HttpServer that echoes each request, checking what
 * goes out on loopback and how a failing status is raised. The server binds an ephemeral port, and
 * stop in @After shuts it down after each test.
 */
package app.daldeno.engine

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import stubs.Stubs

class NetTest {
    // Net reads its setting at the first request of the JVM; the stubs set it before that.
    init { Stubs.start() }

    // Echoes method, the headers the test looks at and the body; /missing answers 404.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Absent headers print as null, so the expected strings show which headers were sent.
        createContext("/") { ex ->
            val h = ex.requestHeaders
            val out = if (ex.requestURI.path == "/missing") "" else
                "${ex.requestMethod} ${ex.requestURI} ${h.getFirst("Content-Type")} ${h.getFirst("X-A")} ${h.getFirst("X-Stub-Host")} " +
                    ex.requestBody.readBytes().decodeToString()
            // The 404 for /missing is sent with length -1, meaning no body.
            ex.sendResponseHeaders(if (out.isEmpty()) 404 else 200, if (out.isEmpty()) -1 else out.length.toLong())
            ex.responseBody.write(out.toByteArray()); ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After fun stop() = server.stop(0)

    @Test fun getAndPostOnLoopbackGoOutUnchanged() = runBlocking {
        // X-Stub-Host stays null, so the loopback request went out without it; the trailing space
        // is the empty body.
        assertEquals("GET /a?q=1 null v null ", Net.get("$base/a?q=1", mapOf("X-A" to "v")))
        // A post with no Content-Type goes out as JSON in UTF-8.
        assertEquals("POST /p application/json; charset=utf-8 null null {\"k\":1}", Net.post("$base/p", "{\"k\":1}"))
        // A given text/plain type gets the charset appended.
        assertEquals("POST /p text/plain; charset=utf-8 null null hi", Net.post("$base/p", "hi", mapOf("Content-Type" to "text/plain")))
    }

    @Test fun statusErrorsCarryTheCode() = runBlocking {
        try { Net.get("$base/missing"); fail() } catch (e: HttpError) { assertEquals(404, e.code) }
    }
}
