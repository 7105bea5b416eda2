package app.daldeno.engine

data class Client(
    val name: String,
    val version: String,
    val nameId: Int,
    val userAgent: String,
    val extra: Map<String, Any?> = emptyMap(),
    val origin: String = "www.youtube.com",
)
