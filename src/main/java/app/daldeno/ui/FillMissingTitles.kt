package app.daldeno.ui

import app.daldeno.engine.Details
import app.daldeno.engine.YouTube
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One child coroutine per id; falls back to oEmbed when details fail or carry no title.
suspend fun CoroutineScope.fillMissingTitles(part: List<String>, app: AppState) = part.forEach { id ->
    launch {
        // Any exception becomes null, so the oEmbed fallback runs instead of the failure escaping
        // this child and cancelling the scope's other ids.
        val details: Details? = try { YouTube.details(id) } catch (e: Exception) { null }
        if (details != null && details.title.isNotEmpty()) {
            app.store.fillMeta(id, details.title, details.author, details.channelId)
            return@launch
        }
        val o = oembed(id)
        // The channel id is kept from details that loaded with an empty title, and is empty
        // otherwise.
        if (o != null) app.store.fillMeta(id, o.first, o.second, details?.channelId.orEmpty())
    }
}
