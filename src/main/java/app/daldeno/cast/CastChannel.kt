/*
 * Opens a TLS connection to a Cast device and exchanges frames that each hold a 4-byte length and
 * a protobuf CastMessage whose payload is a JSON string. All writes run on one writer thread. A
 * reader thread decodes incoming frames in handle, answers heartbeat PINGs itself and passes other
 * JSON objects to onMessage. request pairs a call with its reply through the requestId-keyed
 * waiting map, which handle completes and close fails. A five-second timer sends PINGs, or calls
 * fail after 20 silent seconds; close and fail check the shared closed flag.
 */
package app.daldeno.cast

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * DIY CastV2 client
 * Generate the CastMessage
 */
class CastChannel(host: String, port: Int) {
    /**
     * Random 24-bit hex id without zero padding, e.g. 0xA1B2C3 gives "sender-a1b2c3"; write puts
     * it in source_id of every outgoing frame.
     */
    val sender = "sender-" + (SecureRandom().nextInt() and 0xFFFFFF).toString(16)

    @Volatile
    var closed = false
        private set

    /**
     * Heartbeat PINGs, PONG replies, sends and the socket close all run on this one thread, so
     * frames go out whole and in submission order.
     */
    private val writer = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "cast-write").apply {
            isDaemon = true
        }
    }
    /**
     * Shared requestId counter starting at 1; handle ignores requestId 0.
     */
    private val ids = AtomicInteger(1)
    /**
     * Pending replies keyed by requestId: request adds them, handle completes them, close fails
     * them.
     */
    private val waiting = ConcurrentHashMap<Int, CompletableDeferred<JsonObject>>()

    @Volatile
    private var heard = System.currentTimeMillis()

    /**
     * Called on the reader thread for each decoded message except PINGs and the receiver's CLOSE;
     * exceptions it throws are swallowed.
     */
    @Volatile
    var onMessage: (ns: String, from: String, json: JsonObject) -> Unit = { _, _, _ -> }

    @Volatile
    var onClosed: (String) -> Unit = {}

    private val socket: SSLSocket
    private val out: DataOutputStream
    private val inp: DataInputStream

    init {
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(null, arrayOf<TrustManager>(TrustAny), SecureRandom())
        val plain = Socket()
        // If anything here throws, the raw socket and the writer are released before the exception
        // leaves the constructor.
        socket = try {
            plain.connect(InetSocketAddress(host, port), 6000)
            plain.tcpNoDelay = true
            // Layers TLS over the already-connected socket; true makes closing the TLS socket
            // close the plain one too.
            val s = ssl.socketFactory.createSocket(plain, host, port, true) as SSLSocket
            // The six-second limit covers only the handshake; it is reset to 0 so readLoop can
            // block indefinitely, and silence is caught by the heartbeat timer instead.
            s.soTimeout = 6000
            s.startHandshake()
            s.soTimeout = 0
            s
        } catch (e: Exception) {
            runCatching { plain.close() }
            writer.shutdownNow()
            throw e
        }
        // Reuses the socket stream if it is already buffered, otherwise adds an 8 KiB buffer;
        // write flushes after each frame.
        out = DataOutputStream(
            (socket.outputStream as? BufferedOutputStream) ?: BufferedOutputStream(
                socket.outputStream, 8192
            )
        )
        inp = DataInputStream(
            (socket.inputStream as? BufferedInputStream)
                ?: BufferedInputStream(socket.inputStream, 8192)
        )
        thread(name = "cast-read", isDaemon = true) { readLoop() }
        // Runs on the writer thread, first after 5 s and then 5 s after each run ends; heard is
        // updated by any incoming frame, not only PONGs.
        writer.scheduleWithFixedDelay({
            if (System.currentTimeMillis() - heard > 20_000) fail("The device stopped answering")
            else write(NS_HEARTBEAT, "receiver-0", """{"type":"PING"}""")
        }, 5, 5, TimeUnit.SECONDS)
    }

    /**
     * Adds a fresh requestId only when wait is true and none is present; once the writer is shut
     * down the rejected task is swallowed, so the message is silently dropped.
     */
    fun send(ns: String, dest: String, payload: JsonObject, wait: Boolean = true) {
        val b = if (wait && !payload.containsKey("requestId"))
            JsonObject(payload + ("requestId" to JsonPrimitive(ids.getAndIncrement()))) else payload
        val s = b.toString()
        runCatching { writer.execute { write(ns, dest, s) } }
    }

    /** Sends a request and suspends until a reply carrying the same requestId arrives. */
    suspend fun request(ns: String, dest: String, payload: JsonObject, timeout: Long = 10_000): JsonObject {
        val id = ids.getAndIncrement()
        val deferred = CompletableDeferred<JsonObject>()
        // Registered before sending so a reply that arrives at once still finds its deferred.
        waiting[id] = deferred
        return try {
            // The payload already carries requestId, so send keeps it rather than drawing another.
            send(ns, dest, JsonObject(payload + ("requestId" to JsonPrimitive(id))))
            withTimeout(timeout) { deferred.await() }
        } finally {
            // Runs on reply, timeout or cancellation, so abandoned entries do not stay in the map.
            waiting.remove(id)
        }
    }

    fun close() {
        if (closed) return
        closed = true
        // The socket close waits behind already-queued writes; closing it unblocks readLoop, whose
        // fail call then returns early.
        writer.execute { runCatching { socket.close() } }
        writer.shutdown()
        waiting.values.forEach { it.completeExceptionally(IOException("closed")) }
    }

    /**
     * Teardown path for errors and silence; onClosed is reported only if the channel was still
     * open, and its exceptions are ignored.
     */
    private fun fail(why: String) {
        if (closed) return
        close()
        runCatching { onClosed(why) }
    }

    private fun write(ns: String, dest: String, payload: String) {
        if (socket.isClosed) return
        try {
            // Tag 0x08 is field 1 as a varint (version 0) and 0x28 is field 5 as a varint (payload
            // type 0); field writes the string fields.
            val b = ByteArrayOutputStream().apply {
                write(0x08);
                write(0)       // version
                field(2, sender)   // source_id
                field(3, dest)     // destination_id
                field(4, ns)       // namespace
                write(0x28);
                write(0)              // payload_type STRING
                field(6, payload)  // payload_utf8
            }.toByteArray()
            out.writeInt(b.size)
            out.write(b)
            out.flush()
        } catch (e: IOException) {
            fail("The connection to the device broke")
        }
    }

    /**
     * Key is (number shl 3) or 2, so field 2 gives 0x12, then the UTF-8 byte count as a base-128
     * varint and the bytes; a length of 300 is written as 0xAC 0x02.
     */
    private fun ByteArrayOutputStream.field(number: Int, value: String) {
        val s = value.toByteArray(Charsets.UTF_8)
        write(number shl 3 or 2)
        var n = s.size
        while (n >= 0x80) {
            write((n and 0x7F) or 0x80); n = n ushr 7
        }
        write(n)
        write(s)
    }

    private fun readLoop() {
        try {
            while (!closed) {
                val len = inp.readInt()
                // Rejects lengths that are not positive or exceed 4,194,304 bytes before
                // allocating the buffer.
                if (len <= 0 || len > 4_194_304) throw IOException("bad frame")
                val buf = ByteArray(len).also { inp.readFully(it) }
                heard = System.currentTimeMillis()
                handle(buf)
            }
        } catch (e: Exception) {
            fail("The connection to the device broke")
        }
    }

    /**
     * Keeps only source_id (2), namespace (4) and payload_utf8 (6) and skips other fields by wire
     * type; an overlong string or an unknown wire type drops the frame.
     */
    private fun handle(p: ByteArray) {
        var i = 0

        // Low 7 bits first: 0xAC 0x02 gives 0x2C + (2 shl 7) = 300; reading stops at the end of p
        // even if the continuation bit is set.
        fun varint(): Long {
            var r = 0L;
            var shift = 0
            while (i < p.size) {
                val b = p[i++].toLong();
                r = r or (b and 0x7F shl shift)
                if (b and 0x80L == 0L) break
                shift += 7
            }
            return r
        }
        var source = ""
        var namespace = ""
        var payload: String? = null
        while (i < p.size) {
            val key = varint().toInt()
            when (key and 7) {
                0 -> varint()
                2 -> {
                    val l = varint().toInt();
                    if (l < 0 || i + l > p.size) return
                    val s = String(p, i, l, Charsets.UTF_8);
                    i += l
                    when (key ushr 3) { 2 -> source = s; 4 -> namespace = s; 6 -> payload = s }
                }

                // Fixed-width skips may move i past the end, which simply ends the loop.
                1 -> i += 8
                5 -> i += 4
                else -> return
            }
        }
        // Frames without a payload, or whose payload is not a JSON object, are ignored.
        val text = payload ?: return
        val json = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val type = runCatching { json["type"]?.jsonPrimitive?.content }.getOrNull()
        // PINGs get a PONG addressed to their sender and never reach onMessage.
        if (namespace == NS_HEARTBEAT && type == "PING") {
            runCatching {
                writer.execute { write(NS_HEARTBEAT, source, """{"type":"PONG"}""") }
            }
            return
        }
        // Only a CLOSE from receiver-0 ends the channel; a CLOSE from any other source goes to
        // onMessage.
        if (namespace == NS_CONNECTION && type == "CLOSE" && source == "receiver-0") {
            fail("The device closed the connection")
            return
        }
        val requestId = runCatching { json["requestId"]?.jsonPrimitive?.intOrNull }.getOrNull()
        runCatching { onMessage(namespace, source, json) }
        // onMessage runs before the waiting request resumes; remove makes a second reply with the
        // same id complete nothing.
        if (requestId != null && requestId != 0) waiting.remove(requestId)?.complete(json)
    }

    /** Accepts any server certificate. */
    private object TrustAny : X509TrustManager {
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    }
}

// Google Cast protocol primitives: the namespace strings plus small null-safe JSON
// readers used by the protocol client.
const val NS_CONNECTION = "urn:x-cast:com.google.cast.tp.connection"
/**
 * Used both by the PING timer and for PONG replies.
 */
const val NS_HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat"
const val NS_RECEIVER = "urn:x-cast:com.google.cast.receiver"
const val NS_MEDIA = "urn:x-cast:com.google.cast.media"

// Defensive JSON readers — a malformed packet from the device must never crash us.
fun JsonObject.str(k: String): String? = try { (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content } catch (_: Throwable) { null }
/**
 * Numbers sent as JSON strings also parse, so "12.5" and 12.5 both give 12.5; non-numeric text
 * gives null.
 */
fun JsonObject.num(k: String): Double? = try { (this[k] as? JsonPrimitive)?.content?.toDoubleOrNull() } catch (_: Throwable) { null }
/**
 * A safe cast cannot throw, so no try is needed.
 */
fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject
