/*
 * Finds peers on the local network over UDP and passes commands between them. start binds one
 * socket and runs two daemon threads. The receive thread turns JSON "hi" packets into entries in
 * found and hands "cmd" packets to the callback. The announce thread broadcasts a hello every
 * three seconds. Peers unseen for ten seconds are dropped, and each change is published as a list
 * sorted by name. announce sets the playback state added to later hellos. stop closes the socket
 * and clears the list.
 */
package app.daldeno.cast

import app.daldeno.ui.NearDevice
import app.daldeno.ui.NearNow
import app.daldeno.ui.Nearby

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap

import kotlin.concurrent.thread

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class Lan(private val awake: (Boolean) -> Unit = {}) : Nearby {

    companion object {
        const val PORT = 47615
        // Setting: the system property daldeno.near (read once) names the one address hellos are
        // broadcast to instead of the LAN's, e.g. 127.255.255.255 for peers on this machine.
        private val only: String? by lazy { System.getProperty("daldeno.near")?.ifBlank { null } }
    }

    private val list = MutableStateFlow<List<NearDevice>>(emptyList())
    override val devices: StateFlow<List<NearDevice>> = list
    private val found = ConcurrentHashMap<String, NearDevice>()
    @Volatile private var running = false
    @Volatile private var now: NearNow? = null
    @Volatile private var hello: Map<String, String> = emptyMap()
    @Volatile private var sock: DatagramSocket? = null

    override fun start(id: String, name: String, kind: String,
                       message: (String, String, Map<String, String>) -> Unit) {
        if (running) return
        running = true
        awake(true)
        // Binding the fixed PORT with address reuse lets several instances share it; if that fails
        // an ephemeral port is used, which still gets direct replies because hello advertises
        // localPort.
        val s = runCatching {
            DatagramSocket(null).apply {
                reuseAddress = true; broadcast = true; soTimeout = 1000
                bind(InetSocketAddress(PORT))
            }
        }.getOrElse { runCatching { DatagramSocket().apply { broadcast = true; soTimeout = 1000 } }.getOrNull() }
        if (s == null) { running = false; return }
        sock = s
        hello = mapOf("id" to id, "name" to name, "kind" to kind, "port" to s.localPort.toString())

        // discovery listener + message pump
        thread(isDaemon = true, name = "daldeno-near-in") {
            val buf = ByteArray(4096)
            // The identity check ends these loops once stop nulls sock or a later start swaps in a
            // new socket.
            while (running && sock === s) {
                val pkt = DatagramPacket(buf, buf.size)
                // The one-second soTimeout makes receive return regularly so expiry runs and
                // running is rechecked; other errors end the loop only after stop.
                try { s.receive(pkt) } catch (e: SocketTimeoutException) { expire(); continue } catch (e: Exception) { if (!running) break else continue }
                // Datagrams longer than the 4096-byte buffer are cut short, so they usually fail
                // to parse and are skipped.
                val m = runCatching { parse(String(pkt.data, 0, pkt.length)) }.getOrNull() ?: continue
                val from = m["id"] ?: continue
                // Our own broadcast hellos come back to us and are ignored here.
                if (from == id) continue
                when (m["t"]) {
                    "hi" -> {
                        val isNew = !found.containsKey(from)
                        // A missing or non-numeric port falls back to the shared PORT.
                        val port = m["port"]?.toIntOrNull() ?: PORT
                        found[from] = NearDevice(
                            id = from, name = m["name"] ?: from, kind = m["kind"] ?: "",
                            host = pkt.address.hostAddress ?: "", port = port,
                            now = m["v"]?.takeIf { it.isNotEmpty() }?.let {
                                // Missing position or length reads as 0, and only "1" in vs counts
                                // as playing.
                                NearNow(it, m["vt"] ?: "", m["va"] ?: "", m["vp"]?.toLongOrNull() ?: 0,
                                    m["vl"]?.toLongOrNull() ?: 0, m["vs"] == "1")
                            },
                            seenAt = System.currentTimeMillis(),
                        )
                        publish()
                        // Replying straight to the sender's port means a newcomer learns of us
                        // without waiting up to three seconds for the next broadcast.
                        if (isNew) hello(pkt.address, port)   // greet newcomers directly
                    }
                    "cmd" -> runCatching { message(from, m["name"] ?: from, m) }
                }
            }
        }
        // announce loop
        thread(isDaemon = true, name = "daldeno-near-out") {
            while (running && sock === s) {
                for (bcast in broadcasts()) hello(bcast, PORT)
                expire()
                Thread.sleep(3000)
            }
        }
    }

    override fun stop() {
        running = false
        runCatching { sock?.close() }; sock = null
        found.clear(); publish()
        awake(false)
    }

    override fun announce(now: NearNow?) { this.now = now }

    override fun send(to: NearDevice, msg: Map<String, String>) {
        // The payload carries our hello fields so the receiver sees our id and name; keys in msg
        // override them, but t is always forced to cmd.
        val payload = (hello + msg) + ("t" to "cmd")
        // Resolving the host can block, so sending runs off the caller's thread and any failure is
        // dropped.
        thread(isDaemon = true) {
            runCatching { packet(InetAddress.getByName(to.host), to.port, payload) }
        }
    }

    private fun hello(target: InetAddress, port: Int) {
        val h = hello + ("t" to "hi")
        // Title and author are capped at 140 and 60 characters to keep each hello well within the
        // receiver's 4096-byte buffer.
        val extra = now?.let {
            mapOf("v" to it.id, "vt" to it.title.take(140), "va" to it.author.take(60),
                "vp" to it.posMs.toString(), "vl" to it.lenMs.toString(), "vs" to if (it.playing) "1" else "0")
        } ?: emptyMap()
        runCatching { packet(target, port, h + extra) }
    }

    private fun packet(target: InetAddress, port: Int, map: Map<String, String>) {
        val sk = sock ?: return
        // Every value goes out as a JSON string, which is what parse expects to read back.
        val bytes = JsonObject(map.mapValues { JsonPrimitive(it.value) }).toString().toByteArray()
        sk.send(DatagramPacket(bytes, bytes.size, target, port))
    }

    private fun parse(s: String): Map<String, String> =
        Json.parseToJsonElement(s).jsonObject.mapValues { (_, v) -> v.jsonPrimitive.contentOrNull ?: "" }

    private fun expire() {
        // For example, a peer last seen at 1000 ms is removed by the first expiry after 11000 ms.
        val cutoff = System.currentTimeMillis() - 10_000
        if (found.values.removeIf { it.seenAt < cutoff }) publish()
    }

    private fun publish() { list.value = found.values.sortedBy { it.name } }

    private fun broadcasts(): List<InetAddress> {
        // The override skips the interface scan entirely.
        only?.let { return listOf(InetAddress.getByName(it)) }
        val out = linkedSetOf<InetAddress>()
        runCatching {
            NetworkInterface.getNetworkInterfaces()?.asSequence()?.forEach { iface ->
                if (!iface.isUp || iface.isLoopback) return@forEach
                iface.interfaceAddresses.forEach { ifa ->
                    if (ifa.address is Inet4Address) ifa.broadcast?.let { out += it }
                }
            }
        }
        // The limited broadcast address is always added; the linked set drops it if an interface
        // already reported it and keeps the order.
        out += InetAddress.getByName("255.255.255.255")
        return out.toList()
    }
}
