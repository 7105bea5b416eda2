/*
 * Serves the app's videos and playlists to car and other Media3 browsers through a
 * MediaLibrarySession callback. Root and Library folders are built from local data. Every other
 * folder id goes through videos(), and search goes through search(). Each loaded list is cached in
 * shown under its parent id, so later item lookups can recover titles. Playable items carry ids of
 * the form "parent|videoId", which split() takes apart. Slow work runs on app.scope and reaches
 * the session as a ListenableFuture through future(). A count of car controllers switches the
 * player to audio only while at least one car is connected.
 */
package app.daldeno.android

import android.content.Context
import android.os.Bundle

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSession.MediaItemsWithStartPosition

import app.daldeno.engine.Video
import app.daldeno.engine.YouTube
import app.daldeno.ui.AppState
import app.daldeno.ui.L
import app.daldeno.ui.tr

import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.launch

class CarLibrary(private val ctx: Context) : MediaLibrarySession.Callback {

    val app: AppState get() = ctx.tube.state

    /**
     * Holds the last list loaded for each parent id, for onGetItem and repeat search results.
     * Entries are overwritten, never removed. The map is written from coroutines on app.scope and
     * read from session callbacks.
     */
    val shown = ConcurrentHashMap<String, List<Video>>()
    /**
     * Names the query that produced shown[SEARCH], so cached hits are reused only for the same
     * query.
     */
    private var lastQuery = ""
    /**
     * Counts the car controllers currently connected.
     */
    private var cars = 0

    companion object {
        /**
         * Caps the length of every list handed to the session.
         */
        const val MAX = 100
        const val ROOT = "root"
        const val HOME = "home"
        const val SUBS = "subs"
        const val HISTORY = "history"
        const val LIBRARY = "library"
        const val WL = "wl"
        const val LIKES = "likes"
        const val OFFLINE = "offline"
        const val SEARCH = "search"
        /**
         * Prefix for playlist folder ids, followed by the playlist id from the library store.
         */
        const val PL = "pl:"
    }

    override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
        // The post-increment means only the first car connection (0 to 1) turns audio-only on.
        if (isCar(session, controller) && cars++ == 0) ctx.tube.platform.androidPlayer.audioOnly(true)
        return super.onConnect(session, controller)
    }

    override fun onDisconnected(session: MediaSession, controller: MediaSession.ControllerInfo) {
        // The cars > 0 check keeps an unmatched disconnect from driving the count negative. Only
        // the last car leaving (1 to 0) turns audio-only off.
        if (isCar(session, controller) && cars > 0 && --cars == 0) ctx.tube.platform.androidPlayer.audioOnly(false)
    }

    private fun isCar(s: MediaSession, c: MediaSession.ControllerInfo) = s.isAutoCompanionController(c) || s.isAutomotiveController(c)

    override fun onGetLibraryRoot(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, params: LibraryParams?): ListenableFuture<LibraryResult<MediaItem>> {
        if (params?.isRecent == true) return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_NOT_SUPPORTED))
        // The language must be set before tr() builds folder titles, and it falls back to "en"
        // when the setting is empty.
        L.lang = app.store.settings.value.lang.ifEmpty { "en" }
        // This extra tells the browser that the root supports search.
        val root = LibraryParams.Builder().setExtras(Bundle().apply { putBoolean("android.media.browse.SEARCH_SUPPORTED", true) }).build()
        return Futures.immediateFuture(LibraryResult.ofItem(folder(ROOT, "DaldeNo"), root))
    }

    override fun onGetItem(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, mediaId: String): ListenableFuture<LibraryResult<MediaItem>> {
        val (parent, id) = split(mediaId) ?: return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
        // If the parent's list is not cached, the item is rebuilt from the id alone, with an empty
        // title.
        val v = shown[parent]?.firstOrNull { it.id == id } ?: Video(id, "")
        return Futures.immediateFuture(LibraryResult.ofItem(video(parent, v), null))
    }

    override fun onGetChildren(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, parentId: String, page: Int, pageSize: Int, params: LibraryParams?): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = future {
        val items = when (parentId) {
            ROOT -> listOf(
                folder(HOME, tr("Home")), folder(SUBS, tr("Subscriptions")),
                folder(HISTORY, tr("History")), folder(LIBRARY, tr("Library")),
            )
            LIBRARY -> buildList {
                add(folder(WL, tr("Watch later")))
                add(folder(LIKES, tr("Liked videos")))
                add(folder(OFFLINE, tr("Downloads")))
                app.store.lib.value.playlists.forEach { (id, pl) -> add(folder("$PL$id", pl.title)) }
            }
            else -> videos(parentId).also { shown[parentId] = it }.map { video(parentId, it) }
        }
        LibraryResult.ofItemList(pageOf(items, page, pageSize), params)
    }

    override fun onSearch(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, query: String, params: LibraryParams?): ListenableFuture<LibraryResult<Void>> {
        // The search runs in the background, and a failure is reported as zero results. The
        // notification prompts the browser to fetch onGetSearchResult.
        app.scope.launch {
            val n = runCatching { search(query) }.getOrElse { emptyList() }.size
            session.notifySearchResultChanged(browser, query, n, params)
        }
        return Futures.immediateFuture(LibraryResult.ofVoid())
    }

    override fun onGetSearchResult(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, query: String, page: Int, pageSize: Int, params: LibraryParams?): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = future {
        // Reuses the cached hits only when they came from this same query; otherwise it searches
        // again.
        val hits = (if (lastQuery == query) shown[SEARCH] else null) ?: search(query)
        LibraryResult.ofItemList(pageOf(hits.map { video(SEARCH, it) }, page, pageSize), params)
    }

    /**
     * Keeps only non-short videos, up to MAX. It records the hits and the query together, and only
     * after a successful search.
     */
    suspend fun search(q: String) = (YouTube.search(q, YouTube.Filter.VIDEOS).items
        .filterIsInstance<Video>().filterNot { it.short }).take(MAX).also { shown[SEARCH] = it; lastQuery = q }

    // A voice query arrives with only a searchQuery; resolve it to playable items (home feed when blank).
    override fun onAddMediaItems(session: MediaSession, controller: MediaSession.ControllerInfo, mediaItems: MutableList<MediaItem>): ListenableFuture<List<MediaItem>> {
        // Items without a searchQuery are passed through unchanged.
        val q = mediaItems.firstOrNull()?.requestMetadata?.searchQuery ?: return Futures.immediateFuture(mediaItems)
        return future {
            if (q.isBlank()) videos(HOME).also { shown[HOME] = it }.map { video(HOME, it) }
            else search(q).map { video(SEARCH, it) }
        }
    }

    override fun onPlaybackResumption(session: MediaSession, controller: MediaSession.ControllerInfo): ListenableFuture<MediaItemsWithStartPosition> {
        // Resumption fails while the history is empty.
        val last = app.store.lib.value.hist.take(MAX).map { it.video() }.takeIf { it.isNotEmpty() }
            ?: return Futures.immediateFailedFuture(UnsupportedOperationException("nothing watched yet"))
        // Caches the history so onGetItem can resolve it, but only the newest entry is queued, at
        // its default position.
        shown[HISTORY] = last
        return Futures.immediateFuture(MediaItemsWithStartPosition(listOf(video(HISTORY, last[0])), 0, C.TIME_UNSET))
    }

    suspend fun videos(parent: String): List<Video> {
        val lib = app.store.lib.value
        return when (parent) {
            HOME -> app.rec.home(40)
            // Uses the cached feed and fetches all feeds only when the cache is empty.
            SUBS -> app.feed.cached().ifEmpty { app.feed.all() }.filterNot { it.short }
            HISTORY -> lib.hist.map { it.video() }
            WL -> lib.wl.map { it.video() }
            LIKES -> lib.likes.map { it.video() }
            // Downloads are listed newest first by their at value.
            OFFLINE -> app.offline.saved.value.items.values.sortedByDescending { it.at }.map { it.asVideo() }
            else -> if (parent.startsWith(PL)) lib.playlists[parent.removePrefix(PL)]?.items.orEmpty().map { it.video() } else emptyList()
        }.take(MAX)
    }

    /**
     * Folders can be browsed but not played.
     */
    fun folder(id: String, title: String) = MediaItem.Builder().setMediaId(id).setMediaMetadata(
        MediaMetadata.Builder().setTitle(title).setIsBrowsable(true).setIsPlayable(false).setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED).build()
    ).build()

    /**
     * The media id keeps the parent so onGetItem can find the video in shown[parent].
     */
    fun video(parent: String, v: Video) = MediaItem.Builder().setMediaId("$parent|${v.id}").setUri("daldeno://video/${v.id}").setMediaMetadata(
        MediaMetadata.Builder().setTitle(v.title).setArtist(v.author).setArtworkUri(ArtProvider.uri(ctx, v.id)).setIsBrowsable(false).setIsPlayable(true).setMediaType(MediaMetadata.MEDIA_TYPE_VIDEO).build()
    ).build()

    // Media ids have the form "parent|videoId".
    fun split(mediaId: String): Pair<String, String>? {
        // The last '|' is taken as the separator, so "pl:a|b|x" splits into ("pl:a|b", "x"). No
        // separator (-1), a leading one ("|x") or a trailing one ("home|") yields null.
        val i = mediaId.lastIndexOf('|')
        return if (i <= 0 || i == mediaId.length - 1) null else mediaId.substring(0, i) to mediaId.substring(i + 1)
    }

    fun pageOf(items: List<MediaItem>, page: Int, size: Int) =
        if (size > 0 && size != Int.MAX_VALUE) items.drop(page * size).take(size) else items

    private fun <T> future(f: suspend () -> T): ListenableFuture<T> {
        val out = SettableFuture.create<T>()
        // A thrown exception completes the future exceptionally, so the session sees an error
        // instead of waiting forever.
        app.scope.launch { runCatching { f() }.onSuccess { out.set(it) }.onFailure { out.setException(it) } }
        return out
    }
}
