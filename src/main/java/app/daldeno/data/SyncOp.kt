package app.daldeno.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A sync operation: a JSON [body] for [path], with an optional [key].
 */
@Serializable
data class SyncOp(val path: String, val body: JsonObject, val key: String = "")
