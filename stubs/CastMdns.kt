// Stands in for the mDNS responder of a Cast device: a UDP socket on loopback that answers any
// DNS query naming _googlecast._tcp.local with the receiver's records (PTR, SRV with its TLS port,
// TXT id/fn/md, A 127.0.0.1), sent back to whoever asked. The app's Mdns is pointed here by the
// system property daldeno.mdns ("127.0.0.1:PORT"), which CastStubs sets.
package stubs

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class CastMdns(private val devices: () -> List<CastReceiver>) {
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))

    /** Where queries go: "127.0.0.1:PORT". */
    val address: String get() = "127.0.0.1:" + socket.localPort

    init {
        thread(isDaemon = true, name = "cast-mdns-stub") {
            val buf = ByteArray(9000)
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                runCatching { socket.receive(p) }.getOrNull() ?: break
                // Only queries (QR bit clear) that ask for the Cast service get an answer.
                if (p.length < 12 || buf[2].toInt() and 0x80 != 0) continue
                if (!String(buf, 12, p.length - 12, Charsets.ISO_8859_1).contains("_googlecast")) continue
                for (d in devices()) {
                    val b = answer(d)
                    runCatching { socket.send(DatagramPacket(b, b.size, p.socketAddress)) }
                }
            }
        }
    }

    private fun answer(d: CastReceiver): ByteArray {
        val service = "_googlecast._tcp.local"
        val instance = d.name.replace(' ', '-') + "-" + d.id + "." + service
        val host = d.id + ".local"
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0, 0, 0x84.toByte(), 0, 0, 0, 0, 1, 0, 0, 0, 3))   // response, 1 answer, 3 additional
        record(out, service, 12, name(instance))                                     // PTR
        record(out, instance, 33, byteArrayOf(0, 0, 0, 0, (d.port shr 8).toByte(), d.port.toByte()) + name(host))  // SRV
        record(out, instance, 16, listOf("id=" + d.id, "fn=" + d.name, "md=" + d.model)
            .map { it.encodeToByteArray() }.fold(ByteArray(0)) { a, s -> a + s.size.toByte() + s })  // TXT
        record(out, host, 1, byteArrayOf(127, 0, 0, 1))                              // A
        return out.toByteArray()
    }

    private fun record(out: ByteArrayOutputStream, owner: String, type: Int, data: ByteArray) {
        out.write(name(owner))
        out.write(byteArrayOf(0, type.toByte(), 0, 1, 0, 0, 0, 120, (data.size shr 8).toByte(), data.size.toByte()))
        out.write(data)
    }

    private fun name(n: String): ByteArray = n.split('.').map { it.encodeToByteArray() }
        .fold(ByteArray(0)) { a, l -> a + l.size.toByte() + l } + 0.toByte()

    fun close() = socket.close()
}
