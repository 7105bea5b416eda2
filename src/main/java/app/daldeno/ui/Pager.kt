package app.daldeno.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.daldeno.engine.Page

// Loads a first page, then appends further pages by their `next` token; a
// `null` next stops the growth.
class Pager<T>(private val first: suspend () -> Page<T>, private val more: suspend (String) -> Page<T>) {
    val items = mutableStateListOf<T>()
    var next: String? by mutableStateOf(null)
    var loading by mutableStateOf(false)
    var error: String? by mutableStateOf(null)
    // set once the first load has finished, whether or not it succeeded
    var started by mutableStateOf(false)

    suspend fun load() {
        // A load started while another runs is dropped, not queued.
        if (loading) return
        loading = true; error = null
        try {
            first().let {
                // The list is replaced only once the first page has arrived, so a failed reload
                // keeps the old items.
                items.clear(); items.addAll(it.items); next = it.next
            }
        } catch (e: Exception) {
            error = e.message ?: tr("Something went wrong")
        } finally {
            loading = false; started = true
        }
    }

    suspend fun loadMore() {
        // Nothing more to fetch once next is null.
        val token = next ?: return
        if (loading) return
        loading = true
        try {
            val page = more(token)
            // Items whose id is already listed are skipped; duplicates inside the new page itself
            // are kept.
            val seen = items.map { idOf(it) }.toHashSet()
            val fresh = page.items.filter { idOf(it) !in seen }
            items.addAll(fresh)
            // A repeated token or an empty page ends growth, so a page echoing its own token
            // cannot be fetched again and again.
            next = if (page.next == token || page.items.isEmpty()) null else page.next
        } catch (_: Exception) {
            // a failed continuation just ends the growth; what's loaded stays
            next = null
        } finally {
            loading = false
        }
    }
}
