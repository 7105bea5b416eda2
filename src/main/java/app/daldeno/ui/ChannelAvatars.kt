package app.daldeno.ui

import app.daldeno.engine.Sys
import app.daldeno.engine.YouTube
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Fetches channel avatars for comments. A dedicated semaphore keeps this at
 * most three requests in flight.
 */
internal object ChannelAvatars {
    private val asking: MutableMap<String, Boolean> = Sys.concurrentMap()
    private val gate = Semaphore(permits = 3)

    suspend fun fetch(state: AppState, id: String) {
        // Checking and marking are separate steps, so two concurrent calls for one id can both get
        // past here.
        if (asking.containsKey(id)) return
        asking[id] = true
        // An id stays marked after success or failure; only cancellation lets it be asked again.
        try {
            val url = gate.withPermit { YouTube.channel(id).avatar }
            // An empty avatar URL stores nothing, yet the id stays marked, so it is never fetched
            // again.
            if (url.isNotEmpty()) state.store.avatars.update { map ->
                val kept = if (map.size > 3000) map.entries.drop(500).associate { it.key to it.value }
                else map
                // Past 3000 entries the first 500 in iteration order are dropped before adding, so
                // 3001 entries become 2502.
                kept + (id to url)
            }
        } catch (e: CancellationException) {
            asking.remove(id)
            // Rethrown so the caller's cancellation still propagates after the mark is cleared.
            throw e
        } catch (e: Exception) {
        }
    }
}
