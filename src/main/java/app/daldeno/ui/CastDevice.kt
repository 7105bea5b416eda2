package app.daldeno.ui

/** A Cast receiver. */
data class CastDevice(val id: String, val name: String, val model: String, val host: String, val port: Int)
