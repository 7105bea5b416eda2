package app.daldeno.ui

/** A nearby device and what it is playing, if anything. */
data class NearDevice(
    val id: String, val name: String, val kind: String,
    val host: String, val port: Int,
    val now: NearNow?, val seenAt: Long,
)
