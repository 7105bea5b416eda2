package app.daldeno.ui

import app.daldeno.data.Library
import app.daldeno.data.Taste
import app.daldeno.data.Transfer
import app.daldeno.engine.Net
import app.daldeno.engine.Video
import app.daldeno.engine.urlEncode
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The library as the subscription screens read it. */
typealias LibraryState = Library

/** The taste profile as the Learned screen shows it (scores and channel names). */
typealias LearnedScreenModel = Taste

/** The selected filter of a chip row. */
data class FilterState(val type: Int = 0)

/** How the subscription list is narrowed: to one channel, or none when empty. */
data class SortOrder(val channel: String = "")

/** The translated text of this key. */
fun String.tr(): String = tr(this)

/** The title to show for a video. */
fun titleOf(v: Video, app: AppState): String =
    v.title.ifEmpty { app.store.lib.value.hist.firstOrNull { it.id == v.id }?.title.orEmpty() }

/** The best known picture of a channel: the one given, then the avatar cache, then the subscription's. */
fun channelAvatar(app: AppState, channelId: String, avatar: String): String =
    avatar.ifEmpty { app.store.avatars.value[channelId] ?: app.store.lib.value.subs[channelId]?.thumb.orEmpty() }

/** "1 h 5 min" or "25 min". */
fun minutesText(minutes: Number): String {
    val m = minutes.toLong()
    return if (m >= 60) tr("{h} h {m} min").replace("{h}", (m / 60).toString()).replace("{m}", (m % 60).toString())
    else tr("{m} min").replace("{m}", m.toString())
}

/** The line under a video's title: channel, views, age. */
fun details(v: Video, app: AppState, calm: Boolean): String = v.subline(calm)

/** "x units ago" for a time in epoch seconds. */
fun relativeTime(at: Long): String = ago(at)

/** Title and channel name of a video from YouTube's oEmbed endpoint; null when it doesn't answer. */
suspend fun oembed(id: String): Pair<String, String>? = runCatching {
    val body = Net.get("https://www.youtube.com/oembed?format=json&url=" + urlEncode("https://www.youtube.com/watch?v=$id"))
    val o = Json.parseToJsonElement(body).jsonObject
    val title = o["title"]?.jsonPrimitive?.contentOrNull ?: return@runCatching null
    title to (o["author_name"]?.jsonPrimitive?.contentOrNull ?: "")
}.getOrNull()

/**
 * Lets the user pick files to import (subscriptions, history, playlists from a backup or another
 * app), merges what they hold and says what came in. [done] gets whether anything was imported.
 */
fun importFile(app: AppState, done: (Boolean) -> Unit = {}) {
    app.platform.openTextFiles { files ->
        var any = false
        for ((name, text) in files) {
            val got = runCatching { Transfer.parse(text, name) }.getOrNull()
            if (got == null || got.empty) continue
            val r = Transfer.merge(app.store, got)
            any = true
            app.toast(tr("Imported from {f}: {s} subscriptions, {h} history, {p} playlists")
                .replace("{f}", r.format).replace("{s}", r.subs.toString())
                .replace("{h}", r.hist.toString()).replace("{p}", r.playlists.toString()))
        }
        if (files.isNotEmpty() && !any) app.toast(tr("Couldn't find anything to import in this file"))
        if (any) app.fillSubInfo()
        if (any) app.scope.launch {
            val lib = app.store.lib.value
            val untitled = (lib.hist + lib.wl + lib.likes + lib.playlists.values.flatMap { it.items }).filter { it.title.isEmpty() }.map { it.id }.distinct()
            untitled.chunked(4).forEach { part -> coroutineScope { fillMissingTitles(part, app) } }
        }
        done(any)
    }
}

/** Captions off when they show, else on with the track playback would choose. */
fun toggleCaptions(app: AppState, s: PlayerState) {
    if (s.captions != null) {
        app.player.setCaptions(null, null)
        app.store.settings.update { it.copy(captions = false) }
    } else app.playback.captionChoice()?.let { (caption, lang) ->
        app.player.setCaptions(caption, lang)
        app.store.settings.update { it.copy(captions = true) }
    }
}
