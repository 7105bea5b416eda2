package app.daldeno.rec

import app.daldeno.data.Store
import app.daldeno.engine.Sys
import app.daldeno.engine.Video
import app.daldeno.engine.YouTube
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Pobiera wideo subskrybowanych kanałów i scala je w jedną listę,
 * posortowaną od najnowszego, z cache per kanał.
 */
class Feed(private val store: Store) {

    /**
     * Written by parallel channel() calls from all().
     */
    private val cache: MutableMap<String, Pair<Long, List<Video>>> = Sys.concurrentMap()
    @Volatile
    var updated: Long = 0L
        private set

    /** Wideo jednego kanału, z cache (`maxAge`); przy błędzie zwraca ostatnią wersję z cache. */
    suspend fun channel(cid: String, maxAge: Long = 15 * 60L): List<Video> {
        // An entry exactly maxAge old is refetched.
        cache[cid]?.let { (at, list) -> if (now() - at < maxAge) return list }
        return try {
            YouTube.feed(cid).also { cache[cid] = now() to it }
        } catch (e: Exception) {
            // Failure serves the last list regardless of age, else empty.
            cache[cid]?.second ?: emptyList()
        }
    }

    /** Cały feed: bierze listę subów z biblioteki i scala ich wideo najnowsze-pierwsze. */
    suspend fun all(force: Boolean = false): List<Video> = withContext(Sys.IO) {
        val subs = store.lib.value.subs
        // At most 8 channels fetch at once.
        val sem = Semaphore(8)
        val all = coroutineScope {
            subs.keys.map { cid ->
                async {
                    // force shortens maxAge to 60; younger entries still skip fetching.
                    sem.withPermit { channel(cid, maxAge = if (force) 60L else 15 * 60L) }
                }
            }.awaitAll()
        }.flatten()
        // Set even when some channels fell back to stale or empty lists.
        updated = now()
        all
            .map { if (it.avatar.isEmpty()) it.copy(avatar = subs[it.channelId]?.thumb ?: "") else it }
            .sortedByDescending { it.publishedAt }
    }

    fun cached(): List<Video> = cache.values
        .flatMap { it.second }
        .sortedByDescending { it.publishedAt }
}
