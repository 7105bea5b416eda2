/*
 * Sends JSON POST requests to youtubei/v1 endpoints, wrapping each body in a client context and
 * headers built from a Client, the hl/gl settings and a visitor id. The visitor id is cached in
 * memory, restored from identityFile while under seven days old, or otherwise fetched from the
 * visitor_id endpoint and saved. One Mutex serialises restoring, fetching and rerolling the id.
 * call retries the post through Backoff, turns HTTP and IO failures into YtError, and parses the
 * reply on the Default dispatcher.
 */
package app.daldeno.engine

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.Path

object InnerTube {

  @Volatile private var visitorData: String? = null
  private val visitorLock = Mutex()

  // where the visitor id is kept between runs; nothing is saved while unset
  @Volatile var identityFile: Path? = null
  @Volatile var hl: String = "en"
  @Volatile var gl: String = "US"

  // ---- visitor id --------------------------------------------------------

  // 7 days: a saved id older than this is fetched anew.
  private const val VISITOR_MAX_AGE = 7 * 24 * 3600L

  private fun now(): Long = Sys.nowMs() / 1000

  /**
   * The first read skips the lock once an id is cached; the second read, under the lock, stops
   * concurrent callers from each restoring or fetching. A null result is not cached, so the next
   * call tries again.
   */
  suspend fun visitor(): String? {
    visitorData?.let { return it }
    visitorLock.withLock {
      visitorData?.let { return it }
      val fresh = restore() ?: fetchVisitor()
      if (fresh != null) visitorData = fresh
      return fresh
    }
  }

  /**
   * A missing "at" counts as 0, which makes the age huge, so the id is rejected. A future
   * timestamp gives a negative age and is also rejected. For example, an id saved 8 days ago is
   * 691200 seconds old, which is not below 604800, so it yields null.
   */
  private fun restore(): String? = try {
    val blob = identityFile?.let { it.readTextOrNull() }
    val root = blob?.let { parse(it) }
    val id = root.at("visitorData").getStr()
    val at = root.at("at").getLong() ?: 0L
    if (id.isNullOrBlank()) null
    else if (now() - at in 0 until VISITOR_MAX_AGE) id else null
  } catch (e: Exception) {
    null
  }

  private fun save(id: String) {
    val file = identityFile ?: return
    // Write failures are ignored; the id stays usable in memory for this run.
    runCatching {
      file.writeText(JsonObject(buildMap {
        put("visitorData", JsonPrimitive(id))
        put("at", JsonPrimitive(now()))
      }).toString())
    }
  }

  /**
   * The request carries no visitor id. A network error, a parse error or a blank id all give null,
   * and nothing is saved.
   */
  private suspend fun fetchVisitor(): String? {
    val body = try {
      Net.post(
        "https://www.youtube.com/youtubei/v1/visitor_id?prettyPrint=false",
        buildJsonObject { put("context", context(Clients.WEB, null)) }.toString(),
        headers(Clients.WEB, null),
      )
    } catch (e: Exception) {
      return null
    }
    val id = try {
      parse(body).at("responseContext.visitorData").getStr()
    } catch (e: Exception) {
      null
    }
    if (id.isNullOrBlank()) return null
    save(id)
    return id
  }

  // At most REROLL_LIMIT fresh visitor ids within REROLL_WINDOW seconds.
  private val rerolls = ArrayList<Long>()
  private const val REROLL_LIMIT = 2
  private const val REROLL_WINDOW = 6 * 3600L

  /**
   * rerolls holds the times of successful rerolls, and failed fetches are not recorded. With
   * rerolls at t=0 and t=100, a call at t=200 returns false; at t=21600 the first entry is pruned
   * and one more fetch is allowed.
   */
  suspend fun reroll(): Boolean = visitorLock.withLock {
    val t = now()
    rerolls.removeAll { t - it >= REROLL_WINDOW }
    if (rerolls.size >= REROLL_LIMIT) return false
    val fresh = fetchVisitor() ?: return false
    rerolls.add(t)
    visitorData = fresh
    true
  }

  // ---- requests ----------------------------------------------------------

  private fun headers(c: Client, visitor: String?): Map<String, String> = buildMap {
    put("User-Agent", c.userAgent)
    put("X-YouTube-Client-Name", c.nameId.toString())
    put("X-YouTube-Client-Version", c.version)
    put("X-Goog-Api-Format-Version", "1")
    put("Origin", "https://${c.origin}")
    put("Referer", "https://${c.origin}/")
    put("Accept-Language", hl)
    visitor?.let { put("X-Goog-Visitor-Id", it) }
  }

  private fun context(c: Client, visitor: String?): JsonObject = buildJsonObject {
    put("client", buildJsonObject {
      put("clientName", c.name)
      put("clientVersion", c.version)
      put("hl", hl)
      put("gl", gl)
      put("userAgent", c.userAgent)
      visitor?.let { put("visitorData", it) }
      // Int extras stay JSON numbers, while every other value is sent as its string form.
      for ((k, v) in c.extra) when (v) {
        is Int -> put(k, v)
        else -> put(k, v.toString())
      }
    })
  }

  /** POST to a youtubei/v1 endpoint and parse the reply. */
  suspend fun call(
    endpoint: String,
    body: Map<String, Any?>,
    client: Client = Clients.WEB,
  ): JsonElement {
    val vis = visitor()
    val payload = buildJsonObject {
      put("context", context(client, vis))
      // Null entries are left out; elements, booleans and numbers keep their JSON type, and
      // anything else becomes a string.
      for ((k, v) in body) when (v) {
        null -> {}
        is JsonElement -> put(k, v)
        is Boolean -> put(k, v)
        is Number -> put(k, v)
        else -> put(k, v.toString())
      }
    }
    val headers = headers(client, vis)
    // Only HttpError and IOException are translated into YtError; any other exception from the
    // retry reaches the caller unchanged.
    val raw = try {
      Backoff.retry {
        Net.post(
          "https://${client.origin}/youtubei/v1/$endpoint?prettyPrint=false",
          payload.toString(),
          headers,
        )
      }
    } catch (e: HttpError) {
      throw YtError("YouTube answered ${e.code}", YtError.Kind.NETWORK)
    } catch (e: IOException) {
      throw YtError("No connection to YouTube", YtError.Kind.NETWORK)
    }
    return withContext(Dispatchers.Default) { parse(raw) }
  }
}
