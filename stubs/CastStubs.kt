// Starts the stand-ins for the cast and nearby side: one Cast device (CastReceiver) found through
// its mDNS responder (CastMdns) on loopback, and points the app at this machine: system property
// daldeno.mdns (where Mdns sends its queries) and daldeno.near (where Lan broadcasts its hellos,
// 127.255.255.255, so two Lan instances on this machine see each other; the peer is a second Lan).
package stubs

object CastStubs {
    private var started: CastReceiver? = null

    /** Starts once per class loader (Mdns and Lan read the properties once, at first use) and returns the device. */
    @Synchronized fun start(): CastReceiver = started ?: CastReceiver().also { d ->
        started = d
        System.setProperty("daldeno.mdns", CastMdns { listOf(d) }.address)
        System.setProperty("daldeno.near", "127.255.255.255")
    }
}
