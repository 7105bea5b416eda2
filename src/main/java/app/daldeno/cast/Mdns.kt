/*
 * Finds Cast devices on the local network by sending DNS PTR queries for the googlecast service
 * and collecting the replies for a fixed time. discover opens one ephemeral-port socket per
 * interface plus one shared socket on the mDNS port that joins the group. It starts a daemon
 * reader thread per socket, sends five query rounds, then joins the readers and closes every
 * socket. Each datagram goes through parse, which walks the header, questions and records, and
 * builds lookups of A and TXT records. It turns each SRV record for the service into a CastDevice,
 * and a locked seen-set means found runs once per device id.
 */
package app.daldeno.cast

import app.daldeno.ui.CastDevice
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Collections
import kotlin.concurrent.thread

/**
 * mDNS client that finds Chromecasts ("_googlecast._tcp.local") on the LAN.
 */
object Mdns {
    // Setting: the system property daldeno.mdns ("host:port", read once) sends the queries to a
    // responder there instead of the mDNS group, e.g. a stand-in on loopback.
    private val setting = System.getProperty("daldeno.mdns")?.ifBlank { null }
    private val PORT = setting?.substringAfterLast(':')?.toIntOrNull() ?: 5353
    /**
     * Resolved once when the object initialises; without a colon, the whole setting is taken as
     * the host.
     */
    private val GROUP = InetAddress.getByName(setting?.substringBeforeLast(':') ?: "224.0.0.251")
    private const val SERVICE = "_googlecast._tcp.local"

    /** Browse for [ms] milliseconds, invoking [found] once for each newly parsed device. */
    fun discover(ms: Long, found: (CastDevice) -> Unit) {
        // Reader threads share this set, so every access goes through lock.
        val seen = HashSet<String>()
        val lock = Any()
        val cb: (DatagramPacket) -> Unit = { pkt ->
            for (d in parse(pkt.data, pkt.length, pkt.address.hostAddress ?: "")) {
                // found runs only when the id is new, and its exceptions are swallowed so a
                // failing callback cannot stop a reader thread.
                if (synchronized(lock) { seen.add(d.id) }) runCatching { found(d) }
            }
        }

        // (1) Receive sockets bound to an ephemeral port and pinned to each
        // LAN interface; they join no group.
        val recvSockets = ArrayList<MulticastSocket>()
        for ((nic, src) in interfaces()) {
            runCatching {
                // Binding to the interface address on port 0 gives queries sent from here a unique
                // source port, so direct replies arrive on this socket.
                MulticastSocket(InetSocketAddress(src, 0)).apply {
                    networkInterface = nic
                    timeToLive = 255
                    // The short timeout lets the reader loop re-check the deadline about every 250
                    // ms.
                    soTimeout = 250
                    recvSockets.add(this)
                }
            }
        }

        // (2) A shared socket bound to 5353 that also sends queries.
        val sender = runCatching {
            // Created unbound so reuseAddress can be set before bind, letting it share the port
            // with other mDNS software on the host.
            MulticastSocket(null as java.net.SocketAddress?).apply {
                reuseAddress = true
                bind(InetSocketAddress(PORT))
                soTimeout = 250
                timeToLive = 255
                // Joining is best-effort: an interface that refuses is skipped.
                for ((nic, _) in interfaces()) {
                    runCatching { joinGroup(InetSocketAddress(GROUP, PORT), nic) }
                }
            }
        }.getOrNull()

        // If no socket could be opened, discover returns at once without calling found.
        if (recvSockets.isNotEmpty() || sender != null) {
            val multi = query(false)
            val unicast = query(true)
            // Readers and the send loop both stop at this single deadline.
            val deadline = System.currentTimeMillis() + ms

            val readers = (recvSockets + listOfNotNull(sender)).map { s ->
                thread(isDaemon = true, name = "") {
                    // The buffer is reused because cb finishes parsing before the next receive.
                    val buf = ByteArray(9000)
                    while (System.currentTimeMillis() < deadline) {
                        try {
                            // A fresh packet each time restores its length to the full buffer,
                            // since receive shrinks it to the datagram size.
                            val p = DatagramPacket(buf, buf.size)
                            s.receive(p)
                            cb(p)
                        } catch (_: SocketTimeoutException) {
                        } catch (_: Exception) {
                            // Any other error, such as the socket closing, ends this reader.
                            break
                        }
                    }
                }
            }

            // Send the queries five times, waiting up to a second between rounds.
            repeat(5) {
                // Each per-interface socket sends both the unicast-reply and the plain query.
                for (s in recvSockets) {
                    runCatching { s.send(DatagramPacket(unicast, unicast.size, GROUP, PORT)) }
                    runCatching { s.send(DatagramPacket(multi, multi.size, GROUP, PORT)) }
                }
                if (sender != null) {
                    // Send the query out of every interface in turn.
                    for ((nic, _) in interfaces()) {
                        runCatching {
                            // Switching the outgoing interface sends the same query out of each
                            // LAN link in turn.
                            sender.networkInterface = nic
                            sender.send(DatagramPacket(multi, multi.size, GROUP, PORT))
                        }
                    }
                }
                // Sleeps only after rounds 0 to 3, clipped to the time left: with ms=1500 the
                // sleeps are 1000, 500, 0 and 0 ms.
                if (it < 4) Thread.sleep(minOf(1000, (deadline - System.currentTimeMillis()).coerceAtLeast(0)))
            }

            // Readers exit within one socket timeout after the deadline, so sockets are closed
            // only once no thread is receiving.
            readers.forEach { it.join(ms + 500) }
            recvSockets.forEach { runCatching { it.close() } }
            if (sender != null) runCatching { sender.close() }
        }
    }

    /** Site-local IPv4 addresses of up, multicast-capable interfaces (skip loopback/virtual/point-to-point). */
    private fun interfaces(): List<Pair<NetworkInterface, InetAddress>> = runCatching {
        // A responder on this machine (the setting above) is reached over loopback only.
        if (GROUP.isLoopbackAddress) return@runCatching listOf(NetworkInterface.getByInetAddress(GROUP) to GROUP)
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter {
                // An interface whose properties throw when queried is excluded.
                runCatching { it.isUp && !it.isLoopback && it.supportsMulticast() && !it.isVirtual && !it.isPointToPoint }
                    .getOrDefault(false)
            }
            .flatMap { nic ->
                Collections.list(nic.inetAddresses)
                    .filterIsInstance<Inet4Address>()
                    .filter { it.isSiteLocalAddress }
                    .map { nic to it }
            }
    }.getOrDefault(emptyList())

    // ---- DNS wire format ----------------------------------------------------

    private fun query(unicast: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        // Header: id 0, flags 0, one question, and no answer, authority or additional records.
        out.write(byteArrayOf(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0))   // id, flags, 1 question
        for (label in SERVICE.split('.')) {
            val b = label.toByteArray(Charsets.UTF_8)
            out.write(b.size); out.write(b)
        }
        out.write(0)
        // QTYPE 12 (PTR) and QCLASS 1; setting the top class bit asks for a unicast reply.
        out.write(byteArrayOf(0, 12, if (unicast) 0x80.toByte() else 0, 1))   // PTR, IN (QU bit: answer unicast)
        return out.toByteArray()
    }

    /**
     * name is lowercased, at is the offset of the record data and len is its length.
     */
    private class Rec(val name: String, val type: Int, val at: Int, val len: Int)

    /**
     * Reads a big-endian 16-bit value.
     */
    private fun u16(b: ByteArray, i: Int): Int = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)

    /**
     * Returns the dotted name and the offset just after the name where it first appeared, not
     * after any pointer target.
     */
    private fun name(p: ByteArray, n: Int, start: Int): Pair<String, Int> {
        val labels = ArrayList<String>()
        var pos = start
        var end = -1
        var jumps = 0
        while (pos < n) {
            val len = p[pos].toInt() and 0xff
            if (len == 0) { if (end < 0) end = pos + 1; break }
            // A compression pointer: the 14-bit offset follows, and the end is fixed at the first
            // pointer, two bytes on.
            if ((len and 0xC0) == 0xC0) {
                if (end < 0) end = pos + 2
                pos = ((len and 0x3F) shl 8) or (p[pos + 1].toInt() and 0xff)
                // The jump cap stops pointer loops from spinning forever.
                if (++jumps > 40) break
                continue
            }
            labels.add(String(p, pos + 1, len, Charsets.UTF_8)); pos += 1 + len
        }
        return labels.joinToString(".") to (if (end >= 0) end else n)
    }

    /** Pull Chromecasts out of one mDNS packet; IP falls back to the source address. */
    fun parse(p: ByteArray, n: Int, from: String): List<CastDevice> {
        // Any overrun while reading yields an empty list rather than an exception.
        return try {
            if (n < 12) return emptyList()
            val qd = u16(p, 4); val an = u16(p, 6); val ns = u16(p, 8); val ar = u16(p, 10)
            var pos = 12
            // Skips each question's name plus its 4 bytes of type and class.
            repeat(qd) { val (_, np) = name(p, n, pos); pos = np + 4 }
            val recs = ArrayList<Rec>()
            repeat(an + ns + ar) {
                val (nm, np) = name(p, n, pos)
                // Type sits at np and the data length at np+8, after class and TTL; the data
                // starts at np+10.
                val type = u16(p, np); val len = u16(p, np + 8)
                recs.add(Rec(nm.lowercase(), type, np + 10, len))
                pos = np + 10 + len
                // One record running past the packet end discards the whole packet.
                if (pos > n) return emptyList()
            }
            // Maps each 4-byte A record to a dotted quad; if a name repeats, the last record wins.
            val aMap = recs.filter { it.type == 1 && it.len == 4 }.associate {
                it.name to (0 until 4).joinToString(".") { i -> (p[it.at + i].toInt() and 0xff).toString() }
            }
            val txt = recs.filter { it.type == 16 }.associate { r ->
                val m = HashMap<String, String>()
                var q = r.at
                while (q < r.at + r.len) {
                    // Each TXT string has a length prefix, and take clips it to the record end;
                    // "id=abc" gives the key "id" and the value "abc".
                    val ln = p[q].toInt() and 0xff; val take = minOf(ln, r.at + r.len - q - 1)
                    val item = String(p, q + 1, take, Charsets.UTF_8)
                    if ('=' in item) m[item.substringBefore('=').lowercase()] = item.substringAfter('=')
                    q += ln + 1
                }
                r.name to m
            }
            // SRV data holds priority, weight, port at offset 4 and target name at offset 6.
            recs.filter { it.type == 33 && it.name.endsWith("._googlecast._tcp.local") }.mapNotNull { r ->
                val port = u16(p, r.at + 4)
                val host = name(p, n, r.at + 6).first.lowercase()
                val t = txt[r.name].orEmpty()
                // Without an A record for the target in the same packet, the sender's address is
                // used.
                val ip = aMap[host] ?: from
                if (ip.isEmpty() || port == 0) null
                else {
                    // Instance name without the service suffix and the trailing "-…" part.
                    val base = r.name.removeSuffix("._googlecast._tcp.local").substringBeforeLast('-').ifEmpty { r.name }
                    // The id falls back to the record name, and the display name to base when fn
                    // is missing or blank.
                    CastDevice(
                        t["id"] ?: r.name,
                        t["fn"]?.takeIf { it.isNotBlank() } ?: base,
                        t["md"].orEmpty(),
                        ip,
                        port,
                    )
                }
            }
        } catch (_: Throwable) { emptyList() }
    }
}
