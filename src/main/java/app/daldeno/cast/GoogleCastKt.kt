/*
 * Holds file-private cast helpers: a receiver app id constant and a short way to build JSON
 * objects.
 */
@file:JvmName("GoogleCastKt")

package app.daldeno.cast

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject

// The Default receiver app id.
private const val RECEIVER_APP = "CC1AD845"

/**
 * Passes the block straight to buildJsonObject, so a caller writes json { put(...) } and gets a
 * JsonObject.
 */
private fun json(b: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject(b)
