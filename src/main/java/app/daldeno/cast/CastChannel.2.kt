package app.daldeno.cast

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Google Cast protocol primitives: the namespace strings plus small null-safe JSON
// readers used by the protocol client.
const val NS_CONNECTION = "urn:x-cast:com.google.cast.tp.connection"
const val NS_HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat"
const val NS_RECEIVER = "urn:x-cast:com.google.cast.receiver"
const val NS_MEDIA = "urn:x-cast:com.google.cast.media"

// Defensive JSON readers — a malformed packet from the device must never crash us.
fun JsonObject.str(k: String): String? = try { (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content } catch (_: Throwable) { null }
/**
 * Numbers sent as JSON strings also parse, so "12.5" and 12.5 both give 12.5; non-numeric text
 * gives null.
 */
fun JsonObject.num(k: String): Double? = try { (this[k] as? JsonPrimitive)?.content?.toDoubleOrNull() } catch (_: Throwable) { null }
/**
 * A safe cast cannot throw, so no try is needed.
 */
fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject
