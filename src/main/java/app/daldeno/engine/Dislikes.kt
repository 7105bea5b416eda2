package app.daldeno.engine

import java.util.concurrent.CancellationException

/** Dislike counts via the keyless [Return YouTube Dislike](https://returnyoutubedislike.com)
 * API; null on any failure. Process-lifetime memo of fetched counts. */
object Dislikes {
    data class Votes(val likes: Long, val dislikes: Long)

    private val cache = Sys.concurrentMap<String, Votes>()
    private val ID = Regex("[\\w-]{11}")

    suspend fun votes(id: String): Votes? {
        cache[id]?.let { return it }
        /**
         * Only 11-character ids reach the URL; others get null.
         */
        if (!id.matches(ID)) return null
        return try {
            val root = parse(Net.get("https://returnyoutubedislikeapi.com/votes?videoId=$id"))
            val vote =
                Votes(
                    likes = root.at("likes").getLong() ?: 0,
                    // No dislikes key = the endpoint has nothing for it: don't fake a zero.
                    dislikes = root.at("dislikes").getLong() ?: return null,
                )
            // Memo caps at 500 entries; later results are returned but not stored.
            if (cache.size < 500) cache[id] = vote
            vote
        } catch (e: CancellationException) {
            // Rethrow so coroutine cancellation isn't turned into null.
            throw e
        } catch (e: Throwable) {
            null
        }
    }
}
