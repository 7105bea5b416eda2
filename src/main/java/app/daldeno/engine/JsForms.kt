/*
 * Offers the JSON readers in two more forms: free functions that take the element, and extension
 * properties on nullable elements. Each one forwards unchanged to the matching extension call, so
 * results and null handling are those of the wrapped readers. The file class is JsForms for Java.
 */
@file:JvmName("JsForms")

package app.daldeno.engine

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/* Js.kt's helpers as free functions and as nullable properties, the two other ways callers write them. */
internal fun at(e: JsonElement?, path: String): JsonElement? = e.at(path)
internal fun getStr(e: JsonElement?): String? = e.getStr()
internal fun getLong(e: JsonElement?): Long? = e.getLong()
internal fun getInt(e: JsonElement?): Int? = e.getInt()
internal fun getBool(e: JsonElement?): Boolean = e.getBool()
internal fun getArr(e: JsonElement?): List<JsonElement> = e.getArr()
internal fun getText(e: JsonElement?): String? = e.getText()

/**
 * JvmName is needed here: the default getter name getStr(JsonElement) would clash on the JVM with
 * the free function getStr above, and the same holds for each property below.
 */
@get:JvmName("str") internal val JsonElement?.str: String? get() = getStr()
@get:JvmName("long") internal val JsonElement?.long: Long? get() = getLong()
@get:JvmName("int") internal val JsonElement?.int: Int? get() = getInt()
@get:JvmName("bool") internal val JsonElement?.bool: Boolean get() = getBool()
@get:JvmName("arr") internal val JsonElement?.arr: List<JsonElement> get() = getArr()
@get:JvmName("obj") internal val JsonElement?.obj: JsonObject? get() = getObj()
@get:JvmName("text") internal val JsonElement?.text: String? get() = getText()
