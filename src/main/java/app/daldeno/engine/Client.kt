package app.daldeno.engine

data class Client(
    val name: String,
    val version: String,
    val id: Int,
    val userAgent: String,
    val extra: Map<String, Any?> = emptyMap(),
    val host: String = "www.youtube.com",
)
