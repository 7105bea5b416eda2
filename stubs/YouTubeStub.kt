// Stands in for the video service's API (www.youtube.com and music.youtube.com
// /youtubei/v1/{visitor_id,search,browse,next,player,navigation/resolve_url}), answering from the
// catalogue in the renderer shapes engine/YouTube.kt, Parse.kt and Music.kt read: search filters by
// query and params, browse and next answer for the id asked, continuations page the same lists.
package stubs

import java.util.Base64
import kotlinx.serialization.json.JsonObject

object YouTubeStub {
    /**
     * Lists page three items at a time (five for comments, in more), far shorter pages than the
     * service sends, with the continuation item after the last one.
     */
    private const val PAGE = 3
    private val TABS = mapOf("featured" to "EghmZWF0dXJlZPIGBAoCMgA%3D", "videos" to "EgZ2aWRlb3PyBgQKAjoA",
        "shorts" to "EgZzaG9ydHPyBgUKA5oBAA%3D%3D", "playlists" to "EglwbGF5bGlzdHPyBgQKAkIA", "posts" to "EgVwb3N0c_IGBAoCSgA%3D")

    fun api(endpoint: String, r: Req): Res {
        val b = r.json
        val client = b.el("context").el("client").s("clientName") ?: ""
        val music = "MUSIC" in client || "REMIX" in client
        (b.s("continuation") ?: r.q("continuation") ?: r.q("ctoken"))?.let { return more(it) }
        return when (endpoint) {
            "visitor_id" -> json(o("responseContext" to o("visitorData" to "Cgt" + token("visitor", System.nanoTime().toString(), 0))))
            "search" -> json(if (music) musicSearch(b.s("query") ?: "", b.s("params") ?: "") else search(b.s("query") ?: "", b.s("params")))
            "browse" -> browse(b.s("browseId") ?: "", b.s("params"), music)
            "next" -> json(next(b.s("videoId"), b.s("playlistId")))
            "player" -> json(player(b.s("videoId")))
            "navigation/resolve_url" -> resolve(b.s("url") ?: "")
            else -> notFound
        }
    }

    // ---- paging: a token names a list and an offset into it ----

    private fun token(kind: String, arg: String, off: Int) =
        Base64.getUrlEncoder().withoutPadding().encodeToString("$kind|$arg|$off".toByteArray())

    private fun cont(kind: String, arg: String, off: Int) = o("continuationItemRenderer" to o(
        "trigger" to "CONTINUATION_TRIGGER_ON_ITEM_SHOWN",
        "continuationEndpoint" to o("continuationCommand" to o("token" to token(kind, arg, off), "request" to "CONTINUATION_REQUEST_TYPE_BROWSE"))))

    private fun paged(kind: String, arg: String, off: Int = 0, size: Int = PAGE): List<JsonObject> {
        val all = list(kind, arg)
        return all.drop(off).take(size) + if (off + size < all.size) listOf(cont(kind, arg, off + size)) else emptyList()
    }

    /** The whole list a token pages through. */
    private fun list(kind: String, arg: String): List<JsonObject> {
        val (a, b) = (arg.split('\u0001') + "").let { it[0] to it[1] }
        return when (kind) {
            "search" -> searchItems(a, b.ifEmpty { null })
            "channel" -> tabItems(a, b)
            "playlist" -> Catalog.playlist(a)?.items.orEmpty().map { video(it, "playlistVideoRenderer") }
            "related" -> related(Catalog.video(a)!!).map { video(it, "compactVideoRenderer") }
            "comments" -> comments(Catalog.video(a)!!)
            "replies" -> Catalog.video(a)!!.let { v -> Catalog.replies(v, b.toInt()).map { comment(v, it) } }
            else -> emptyList()
        }
    }

    /**
     * Unlike the service's opaque tokens, a token here is URL-safe Base64 of the readable text
     * kind|arg|offset, so any offset of any list can be asked for directly; text without a numeric
     * last field gets 400.
     */
    private fun more(t: String): Res {
        val raw = runCatching { String(Base64.getUrlDecoder().decode(t)) }.getOrDefault("")
        val off = raw.substringAfterLast('|').toIntOrNull() ?: return json(o("error" to o("code" to 400, "message" to "Invalid continuation")), 400)
        val kind = raw.substringBefore('|')
        val arg = raw.substringAfter('|').substringBeforeLast('|')
        val items = paged(kind, arg, off, if (kind == "comments") 5 else PAGE)
        val key = if (kind == "comments" || kind == "replies" || kind == "related") "onResponseReceivedEndpoints" else "onResponseReceivedActions"
        return json(o(key to listOf(o("appendContinuationItemsAction" to o("continuationItems" to items)))))
    }

    // ---- renderers ----

    private fun st(s: String) = o("simpleText" to s)
    private fun runs(vararg r: JsonObject) = o("runs" to r.toList())
    private fun run(text: String, nav: JsonObject? = null) = o("text" to text, "navigationEndpoint" to nav)
    private fun thumbs(url: String, w: Int, h: Int) = o("thumbnails" to listOf(o("url" to url, "width" to w, "height" to h)))
    private fun vthumb(id: String) = o("thumbnails" to listOf(o("url" to "https://i.ytimg.com/vi/$id/mqdefault.jpg", "width" to 320, "height" to 180),
        o("url" to "https://i.ytimg.com/vi/$id/hqdefault.jpg", "width" to 480, "height" to 360)))
    private fun avatar(c: Ch) = thumbs("https://yt3.ggpht.com/stub/${c.id}=s88-c-k-c0x00ffffff-no-rj", 88, 88)
    private fun art(id: String) = o("musicThumbnailRenderer" to o("thumbnail" to thumbs("https://lh3.googleusercontent.com/stub-$id=w120-h120-l90-rj", 120, 120)))
    private fun browseTo(id: String, params: String? = null, page: String? = null) = o("browseEndpoint" to o("browseId" to id, "params" to params,
        "browseEndpointContextSupportedConfigs" to page?.let { o("browseEndpointContextMusicConfig" to o("pageType" to "MUSIC_PAGE_TYPE_$it")) }))
    private fun byline(c: Ch) = runs(run(c.name, o("browseEndpoint" to o("browseId" to c.id, "canonicalBaseUrl" to "/${c.handle}"))))
    private fun views(v: Vid) = Catalog.full(v.views) + " views"

    private fun video(v: Vid, key: String = "videoRenderer") = o(key to o(
        "videoId" to v.id, "thumbnail" to vthumb(v.id), "title" to runs(run(v.title)), "longBylineText" to byline(v.ch),
        "publishedTimeText" to st(Catalog.ago(v.days)), "lengthText" to st(Catalog.clock(v.len)), "viewCountText" to st(views(v)),
        "navigationEndpoint" to if (v.short) o("reelWatchEndpoint" to o("videoId" to v.id)) else o("watchEndpoint" to o("videoId" to v.id)),
        "channelThumbnailSupportedRenderers" to o("channelThumbnailWithLinkRenderer" to o("thumbnail" to avatar(v.ch))),
        "thumbnailOverlays" to listOf(o("thumbnailOverlayTimeStatusRenderer" to o("style" to if (v.short) "SHORTS" else "DEFAULT", "text" to st(Catalog.clock(v.len)))))))

    private fun shortLockup(v: Vid) = o("shortsLockupViewModel" to o("entityId" to "shorts-shelf-item-${v.id}",
        "thumbnail" to o("sources" to listOf(o("url" to "https://i.ytimg.com/vi/${v.id}/oardefault.jpg", "width" to 405, "height" to 720))),
        "onTap" to o("innertubeCommand" to o("reelWatchEndpoint" to o("videoId" to v.id))),
        "overlayMetadata" to o("primaryText" to o("content" to v.title), "secondaryText" to o("content" to Catalog.short(v.views) + " views"))))

    private fun channel(c: Ch) = o("channelRenderer" to o("channelId" to c.id, "title" to st(c.name), "thumbnail" to avatar(c),
        "subscriberCountText" to st(c.handle), "videoCountText" to st(Catalog.short(c.subs) + " subscribers")))

    private fun playlist(p: Pl) = o("playlistRenderer" to o("playlistId" to p.id, "title" to st(p.title),
        "thumbnails" to listOf(vthumb(p.items.first().id)), "videoCountText" to runs(run("${p.items.size}"), run(" videos")),
        "shortBylineText" to byline(p.ch)))

    private fun playlistLockup(p: Pl) = o("lockupViewModel" to o("contentId" to p.id, "contentType" to "LOCKUP_CONTENT_TYPE_PLAYLIST",
        "contentImage" to o("collectionThumbnailViewModel" to o("primaryThumbnail" to o("thumbnailViewModel" to o(
            "image" to o("sources" to vthumb(p.items.first().id)["thumbnails"]),
            "overlays" to listOf(o("thumbnailOverlayBadgeViewModel" to o("thumbnailBadges" to listOf(o("thumbnailBadgeViewModel" to o("text" to "${p.items.size} videos")))))))))),
        "metadata" to o("lockupMetadataViewModel" to o("title" to o("content" to p.title), "metadata" to o("contentMetadataViewModel" to o(
            "metadataRows" to listOf(o("metadataParts" to listOf(o("text" to o("content" to p.ch.name)))))))))))

    /** @handle, /c/<name> and /user/<name> links of the catalogue's channels. */
    private fun resolve(url: String): Res {
        // Only catalogue channels resolve, by handle or by name with spaces removed, both compared
        // in lower case; video, playlist and other links that the service resolves get 404 here.
        val key = url.substringAfter("youtube.com/").substringBefore('?').substringAfterLast('/').lowercase()
        val c = Catalog.channels.firstOrNull { it.handle.lowercase() == key || it.name.replace(" ", "").lowercase() == key }
            ?: return json(o("error" to o("code" to 404, "message" to "Requested entity was not found.")), 404)
        return json(o("endpoint" to browseTo(c.id)))
    }

    // ---- search ----

    /** Type (1 video, 2 channel, 3 playlist, 9 shorts), duration (1 short, 2 long, 3 medium) and sort from the params protobuf. */
    private fun filters(params: String?): Triple<Int, Int, Int> {
        val p = runCatching { Base64.getDecoder().decode(java.net.URLDecoder.decode(params ?: "", "UTF-8").replace('-', '+').replace('_', '/')) }
            .getOrNull() ?: ByteArray(0)
        var sort = 0; var type = 0; var dur = 0; var inner = false
        // two-byte fields only; after 0x12 (field 2, the filter message) field 1 is the date
        for (i in p.indices step 2) if (i + 1 < p.size) when (p[i].toInt()) {
            0x08 -> if (!inner) sort = p[i + 1].toInt()
            0x12 -> inner = true
            0x10 -> type = p[i + 1].toInt()
            0x18 -> dur = p[i + 1].toInt()
        }
        return Triple(type, dur, sort)
    }

    private fun searchItems(q: String, params: String?): List<JsonObject> {
        val (type, dur, sort) = filters(params)
        // Sort 2 orders by fewest days old and 3 by most views; any other sort value, rating
        // included, keeps the catalogue's match order.
        val vids = Catalog.matching(Catalog.videos, q) { "${it.title} ${it.ch.name} ${it.desc} ${it.keywords}" }
            .filter { type != 9 || it.short }
            .filter { when (dur) { 1 -> it.len < 240; 2 -> it.len > 1200; 3 -> it.len in 240..1200; else -> true } }
            .let { l -> when (sort) { 2 -> l.sortedBy { it.days }; 3 -> l.sortedByDescending { it.views }; else -> l } }
        val chans = Catalog.matching(Catalog.channels, q) { "${it.name} ${it.handle} ${it.about}" }.filter { it.about.isNotEmpty() }
        val pls = Catalog.matching(Catalog.playlists, q) { "${it.title} ${it.ch.name}" }
        return when (type) {
            // An unfiltered search gives all matching channels, then all playlists, then all
            // videos as fixed blocks rather than mixing them by relevance.
            0 -> chans.map(::channel) + pls.map(::playlist) + vids.map { video(it) }
            2 -> chans.map(::channel)
            3 -> pls.map(::playlist)
            else -> vids.map { video(it) }
        }
    }

    private fun search(q: String, params: String?): JsonObject {
        val arg = q + "\u0001" + (params ?: "")
        val (more, items) = paged("search", arg).partition { "continuationItemRenderer" in it }
        return o("contents" to o("twoColumnSearchResultsRenderer" to o("primaryContents" to o("sectionListRenderer" to o("contents" to
                listOf(o("itemSectionRenderer" to o("contents" to items))) + more)))))
    }

    // ---- browse ----

    private fun browse(id: String, params: String?, music: Boolean): Res {
        val pl = Catalog.playlist(id.removePrefix("VL"))
        val ch = Catalog.channel(id)
        return json(when {
            pl != null -> playlistPage(pl)
            id == Catalog.album.id -> albumPage(Catalog.album)
            // Only Catalog.nova gets an artist page for music clients; any other channel gets the
            // ordinary channel page even when a music client asks.
            ch == Catalog.nova && music -> artistPage(ch)
            ch != null || id in Catalog.topics -> channelPage(id, ch, params)
            // Every FE id gets the same page, all non-short catalogue videos in one grid,
            // whichever feed was asked for.
            id.startsWith("FE") -> o("contents" to o("twoColumnBrowseResultsRenderer" to o("tabs" to listOf(o("tabRenderer" to o(
                "selected" to true, "content" to o("richGridRenderer" to o("contents" to paged("channel", "$id\u0001videos")))))))))
            else -> return json(o("error" to o("code" to 404, "message" to "Requested entity was not found.", "status" to "NOT_FOUND")), 404)
        })
    }

    /** A tab's items: a channel's videos/shorts/playlists, a topic's or the home feed's videos. */
    private fun tabItems(id: String, tab: String): List<JsonObject> {
        val ch = Catalog.channel(id)
        val topic = Catalog.topics[id]
        val vids = Catalog.videos.filter { it.ch == ch || it.topic == topic || id.startsWith("FE") }
        return when (tab) {
            "shorts" -> vids.filter { it.short }.map { o("richItemRenderer" to o("content" to shortLockup(it))) }
            "playlists" -> Catalog.playlists.filter { it.ch == ch }.map(::playlistLockup)
            "posts" -> vids.take(2).mapIndexed { i, v -> post(v, i) }
            else -> vids.filter { !it.short }.map { o("richItemRenderer" to o("content" to video(it))) }
        }
    }

    private fun post(v: Vid, i: Int) = o("backstagePostThreadRenderer" to o("post" to o("backstagePostRenderer" to o(
        "postId" to "Ugk${v.id}", "authorText" to runs(run(v.ch.name)), "authorThumbnail" to avatar(v.ch),
        "contentText" to runs(run(if (i == 0) "New video is up: " else "Which should come next? "), run(v.title, o("watchEndpoint" to o("videoId" to v.id)))),
        "publishedTimeText" to runs(run(Catalog.ago(v.days))), "voteCount" to st(Catalog.short(v.likes / 10)),
        "actionButtons" to o("commentActionButtonsRenderer" to o("replyButton" to o("buttonRenderer" to o("text" to st("${i + 3}"))))),
        "backstageAttachment" to if (i == 0) video(v) else o("pollRenderer" to o("choices" to listOf(o("text" to runs(run("More ${v.topic}"))),
            o("text" to runs(run("Something new")))), "totalVotes" to st("1.2K votes")))))))

    private fun channelPage(id: String, ch: Ch?, params: String?): JsonObject {
        val name = ch?.name ?: Catalog.topics[id]!!
        val tab = Regex("^\\x12.([a-z]+)").find(runCatching {
            String(Base64.getUrlDecoder().decode(java.net.URLDecoder.decode(params ?: "", "UTF-8").replace('+', '-').replace('/', '_').trimEnd('=')))
        }.getOrDefault(""))?.groupValues?.get(1) ?: if (ch == null) "videos" else "featured"
        val content = if (tab == "featured") o("sectionListRenderer" to o("contents" to featured(ch!!)))
            else if (tab == "playlists" || tab == "posts") o("sectionListRenderer" to o("contents" to listOf(o("itemSectionRenderer" to o("contents" to
                if (tab == "posts") paged("channel", "$id\u0001$tab") else listOf(o("gridRenderer" to o("items" to paged("channel", "$id\u0001$tab")))))))))
            else o("richGridRenderer" to o("contents" to paged("channel", "$id\u0001$tab")))
        val c = ch ?: Ch(id, name, "", 0, "")
        val n = Catalog.videos.count { it.ch == ch }
        val path = c.handle.ifEmpty { "channel/$id" }
        return o("header" to o("c4TabbedHeaderRenderer" to o("channelId" to id, "title" to name, "avatar" to avatar(c),
                "banner" to thumbs("https://yt3.ggpht.com/stub-banner/$id=w1060", 1060, 175), "channelHandleText" to runs(run(c.handle)),
                "subscriberCountText" to st(Catalog.short(c.subs) + " subscribers"), "videosCountText" to runs(run("$n"), run(" videos")))),
            "metadata" to o("channelMetadataRenderer" to o("title" to name, "description" to c.about, "avatar" to avatar(c))),
            "contents" to o("twoColumnBrowseResultsRenderer" to o("tabs" to (if (ch == null) listOf("videos") else TABS.keys.toList()).map { t ->
                o("tabRenderer" to o("title" to t.replaceFirstChar { it.uppercase() }, "selected" to (t == tab),
                    "endpoint" to o("browseEndpoint" to o("browseId" to id, "params" to TABS[t]), "commandMetadata" to o("webCommandMetadata" to o("url" to "/$path/$t"))),
                    "content" to if (t == tab) content else null))
            })))
    }

    /** A channel's home tab: a videos shelf and a playlist shelf. */
    private fun featured(ch: Ch): List<JsonObject> {
        val vids = Catalog.videos.filter { it.ch == ch && !it.short }
        fun shelf(title: String, nav: JsonObject, items: List<JsonObject>) = o("itemSectionRenderer" to o("contents" to listOf(o("shelfRenderer" to o(
            "title" to runs(run(title, nav)), "endpoint" to nav, "content" to o("horizontalListRenderer" to o("items" to items)))))))
        return listOfNotNull(
            shelf("Videos", browseTo(ch.id, TABS["videos"]), vids.map { video(it, "gridVideoRenderer") }),
            Catalog.playlists.firstOrNull { it.ch == ch }?.let { shelf(it.title, browseTo("VL" + it.id), it.items.map { v -> video(v, "gridVideoRenderer") }) },
        )
    }

    private fun playlistPage(p: Pl) = o(
        "header" to o("playlistHeaderRenderer" to o("playlistId" to p.id, "title" to st(p.title),
            "numVideosText" to runs(run("${p.items.size} videos")), "ownerText" to byline(p.ch))),
        "contents" to o("twoColumnBrowseResultsRenderer" to o("tabs" to listOf(o("tabRenderer" to o("selected" to true, "content" to o(
            "sectionListRenderer" to o("contents" to listOf(o("itemSectionRenderer" to o("contents" to listOf(o("playlistVideoListRenderer" to o(
                "playlistId" to p.id, "contents" to paged("playlist", p.id)))))))))))))))

    // ---- music ----

    private fun musicSearch(q: String, params: String): JsonObject {
        val a = Catalog.album
        val cards = when {
            // Only two filter prefixes are told apart (artists, albums); any other music filter,
            // such as videos or playlists, falls back to song results.
            params.startsWith("EgWKAQIgAW") -> Catalog.matching(listOf(a.artist), q) { it.name }.map { c ->
                card(c.id, "ARTIST", c.name, "Artist • ${Catalog.short(c.subs)} subscribers") }
            params.startsWith("EgWKAQIYAW") -> Catalog.matching(listOf(a), q) { "${it.title} ${it.artist.name}" }.map {
                card(it.id, "ALBUM", it.title, "Album • ${it.artist.name} • ${it.year}") }
            else -> Catalog.matching(Catalog.videos.filter { it.topic == "Music" }, q) { "${it.title} ${it.ch.name}" }.map { song(it) }
        }
        return o("contents" to o("tabbedSearchResultsRenderer" to o("tabs" to listOf(o("tabRenderer" to o("content" to o(
            "sectionListRenderer" to o("contents" to listOf(o("musicShelfRenderer" to o("title" to runs(run("Results")), "contents" to cards)))))))))))
    }

    private fun col(text: JsonObject) = o("musicResponsiveListItemFlexColumnRenderer" to o("text" to text))

    private fun card(id: String, page: String, title: String, sub: String) = o("musicResponsiveListItemRenderer" to o(
        "thumbnail" to art(id), "navigationEndpoint" to browseTo(id, page = page), "flexColumns" to listOf(col(runs(run(title))), col(runs(run(sub))))))

    private fun song(v: Vid) = o("musicResponsiveListItemRenderer" to o("thumbnail" to art(v.id), "playlistItemData" to o("videoId" to v.id),
        "flexColumns" to listOf(col(runs(run(v.title, o("watchEndpoint" to o("videoId" to v.id))))),
            col(runs(run(v.ch.name, browseTo(v.ch.id, page = "ARTIST")), run(" • "), run(Catalog.short(v.views) + " plays")))),
        "fixedColumns" to listOf(o("musicResponsiveListItemFixedColumnRenderer" to o("text" to runs(run(Catalog.clock(v.len))))))))

    private fun albumPage(a: Album) = o(
        "contents" to o("twoColumnBrowseResultsRenderer" to o(
            "tabs" to listOf(o("tabRenderer" to o("content" to o("sectionListRenderer" to o("contents" to listOf(o("musicResponsiveHeaderRenderer" to o(
                "title" to runs(run(a.title)), "subtitle" to runs(run("Album"), run(" • "), run("${a.year}")),
                "secondSubtitle" to runs(run("${a.songs.size} songs"), run(" • "), run("${a.songs.sumOf { it.len } / 60} minutes")),
                "straplineTextOne" to runs(run(a.artist.name, browseTo(a.artist.id, page = "ARTIST"))),
                "thumbnail" to art(a.id))))))))),
            "secondaryContents" to o("sectionListRenderer" to o("contents" to listOf(o("musicShelfRenderer" to o("contents" to a.songs.map(::song)))))))))

    private fun artistPage(c: Ch) = o(
        "header" to o("musicImmersiveHeaderRenderer" to o("title" to runs(run(c.name)), "description" to runs(run(c.about)), "thumbnail" to art(c.id),
            "playButton" to o("buttonRenderer" to o("navigationEndpoint" to o("watchEndpoint" to o("playlistId" to "OLAK5uy_${c.id}")))),
            "startRadioButton" to o("buttonRenderer" to o("navigationEndpoint" to o("watchPlaylistEndpoint" to o("playlistId" to "RDEM${c.id}")))),
            "subscriptionButton" to o("subscribeButtonRenderer" to o("subscriberCountText" to runs(run(Catalog.short(c.subs))))))),
        "contents" to o("singleColumnBrowseResultsRenderer" to o("tabs" to listOf(o("tabRenderer" to o("content" to o("sectionListRenderer" to o("contents" to listOf(
            o("musicShelfRenderer" to o("title" to runs(run("Top songs")), "contents" to Catalog.videos.filter { it.ch == c }.map(::song))),
            o("musicCarouselShelfRenderer" to o("header" to o("musicCarouselShelfBasicHeaderRenderer" to o("title" to runs(run("Albums")))),
                "contents" to listOf(Catalog.album).map { a -> o("musicTwoRowItemRenderer" to o("title" to runs(run(a.title)), "subtitle" to runs(run("${a.year}")),
                    "thumbnailRenderer" to art(a.id), "navigationEndpoint" to browseTo(a.id, page = "ALBUM"))) })),
            o("musicDescriptionShelfRenderer" to o("description" to runs(run(c.about)))))))))))))

    // ---- next: details, related, comments, heatmap, playlist panel ----

    private fun related(v: Vid) = (Catalog.videos.filter { it.ch == v.ch } + Catalog.videos.filter { it.topic == v.topic } + Catalog.videos)
        .distinct().filter { it != v && !it.short }

    /** The watch playlist: a catalogue playlist, an artist's songs (OLAK5uy_<channel>), or a mix (RD…) around a song or artist. */
    private fun panel(pid: String, seed: Vid?): List<Vid> {
        // Mixes are built from the catalogue, not from recommendations: the seed, its related
        // videos of the same topic, then every music video, with duplicates removed later in next.
        val music = Catalog.videos.filter { it.topic == "Music" }
        return Catalog.playlist(pid.removePrefix("VL"))?.items
            ?: Catalog.channel(pid.removePrefix("OLAK5uy_").removePrefix("RDEM"))?.let { c -> music.filter { it.ch == c } + if (pid.startsWith("RD")) music else emptyList() }
            ?: if (pid.startsWith("RD")) listOfNotNull(seed) + (seed?.let(::related).orEmpty().filter { it.topic == seed?.topic }) + music else emptyList()
    }

    private fun next(id: String?, pid: String?): JsonObject {
        val list = pid?.let { panel(it, Catalog.video(id)) }?.distinct()
        val v = Catalog.video(id) ?: list?.firstOrNull() ?: return o("contents" to o("twoColumnWatchNextResults" to o("results" to o("results" to o("contents" to emptyList<Any>())))))
        val heat = Catalog.heat(v)
        val peak = heat.indices.maxBy { heat[it] }
        val step = v.len * 10L
        return o(
            "contents" to o("twoColumnWatchNextResults" to o(
                "results" to o("results" to o("contents" to listOf(
                    o("videoPrimaryInfoRenderer" to o("title" to runs(run(v.title)),
                        "viewCount" to o("videoViewCountRenderer" to o("viewCount" to st(views(v)), "shortViewCount" to st(Catalog.short(v.views) + " views"))),
                        "relativeDateText" to st(Catalog.ago(v.days)),
                        "videoActions" to o("menuRenderer" to o("topLevelButtons" to listOf(o("segmentedLikeDislikeButtonViewModel" to o(
                            "likeButtonViewModel" to o("likeButtonViewModel" to o("toggleButtonViewModel" to o("toggleButtonViewModel" to o(
                                "defaultButtonViewModel" to o("buttonViewModel" to o("title" to Catalog.short(v.likes),
                                    "accessibilityText" to "like this video along with ${Catalog.full(v.likes)} other people"))))))))))))),
                    o("videoSecondaryInfoRenderer" to o("owner" to o("videoOwnerRenderer" to o("title" to byline(v.ch), "thumbnail" to avatar(v.ch),
                        "subscriberCountText" to st(Catalog.short(v.ch.subs) + " subscribers"), "navigationEndpoint" to browseTo(v.ch.id))),
                        "attributedDescription" to o("content" to v.desc))),
                    o("itemSectionRenderer" to o("sectionIdentifier" to "comment-item-section", "contents" to listOf(cont("comments", v.id, 0))))))),
                "secondaryResults" to o("secondaryResults" to o("results" to paged("related", v.id))),
                "playlist" to list?.let { l -> o("playlist" to o("playlistId" to pid, "title" to (Catalog.playlist(pid!!.removePrefix("VL"))?.title ?: "Mix - ${v.title}"),
                    "currentIndex" to l.indexOf(v), "contents" to l.map { video(it, "playlistPanelVideoRenderer") })) })),
            "engagementPanels" to listOf(o("engagementPanelSectionListRenderer" to o("panelIdentifier" to "engagement-panel-comments-section",
                "header" to o("engagementPanelTitleHeaderRenderer" to o("title" to runs(run("Comments")), "contextualInfo" to runs(run("${Catalog.comments(v).size}")))),
                "content" to o("sectionListRenderer" to o("contents" to listOf(o("itemSectionRenderer" to o("contents" to listOf(cont("comments", v.id, 0)))))))))),
            "frameworkUpdates" to if (v.short) null else o("entityBatchUpdate" to o("mutations" to listOf(o("payload" to o("macroMarkersListEntity" to o(
                "markersList" to o("markerType" to "MARKER_TYPE_HEATMAP",
                    "markers" to heat.mapIndexed { i, h -> o("startMillis" to "${i * step}", "durationMillis" to "$step", "intensityScoreNormalized" to "%.4f".format(h)) },
                    "markersDecoration" to o("timedMarkerDecorations" to listOf(o("decorationTimeMillis" to peak * step, "label" to runs(run("Most replayed")))))))))))),
        )
    }

    private fun comments(v: Vid) = Catalog.comments(v).mapIndexed { i, c ->
        o("commentThreadRenderer" to o("comment" to comment(v, c), "replies" to if (c.replies == 0) null
            else o("commentRepliesRenderer" to o("contents" to listOf(cont("replies", "${v.id}\u0001$i", 0))))))
    }

    private fun comment(v: Vid, c: Comment) = o("commentRenderer" to o("commentId" to c.id, "authorText" to st(c.by.handle),
        "authorThumbnail" to avatar(c.by), "authorEndpoint" to browseTo(c.by.id), "contentText" to runs(run(c.text)),
        "publishedTimeText" to runs(run(Catalog.ago(c.days))), "voteCount" to st("${c.likes}"), "replyCount" to c.replies,
        "authorIsChannelOwner" to (c.by == v.ch)))

    // ---- player ----

    /**
     * While on, the player answers as the service does on a network it wants signed in (a VPN, a
     * data centre): LOGIN_REQUIRED for every video. A system property, like Stubs.down.
     */
    fun signInWall(on: Boolean) { if (on) System.setProperty("daldeno.stub.login", "1") else System.clearProperty("daldeno.stub.login") }

    private fun player(id: String?): JsonObject {
        val v = Catalog.video(id) ?: return o("playabilityStatus" to o("status" to "ERROR", "reason" to "This video is unavailable"))
        if (System.getProperty("daldeno.stub.login") != null)
            return o("playabilityStatus" to o("status" to "LOGIN_REQUIRED", "reason" to "Sign in to confirm you're not a bot"))
        val cap = "https://www.youtube.com/api/timedtext?v=${v.id}&caps=asr&xoaf=5&hl=en&ip=0.0.0.0&ipbits=0&expire=" +
            (System.currentTimeMillis() / 1000 + 21600) + "&sparams=ip%2Cipbits%2Cexpire%2Cv%2Ccaps%2Cxoaf&signature=stub&key=yt8&lang=en"
        // Every video gets the same Media.formats with the same contentLength and
        // Media.DURATION_MS whatever its lengthSeconds, and every video format reports 10 fps and
        // every audio format 22050 Hz mono, where the service's formats differ per video.
        return o(
            "playabilityStatus" to o("status" to "OK"),
            "streamingData" to o("expiresInSeconds" to "21540", "adaptiveFormats" to Media.formats.map { f ->
                o("itag" to f.itag, "url" to Media.url(v.id, f), "mimeType" to f.type, "bitrate" to f.bitrate,
                    "width" to if (f.video) f.w else null, "height" to if (f.video) f.h else null, "fps" to if (f.video) 10 else null,
                    "initRange" to o("start" to "${f.init.first}", "end" to "${f.init.last}"),
                    "indexRange" to o("start" to "${f.index.first}", "end" to "${f.index.last}"),
                    "contentLength" to "${f.bytes.size}", "approxDurationMs" to "${Media.DURATION_MS}",
                    "qualityLabel" to if (f.video) "${f.h}p" else null, "audioSampleRate" to if (f.video) null else "22050",
                    "audioChannels" to if (f.video) null else 1)
            }),
            "videoDetails" to o("videoId" to v.id, "title" to v.title, "lengthSeconds" to "${v.len}", "channelId" to v.ch.id,
                "shortDescription" to v.desc, "viewCount" to "${v.views}", "author" to v.ch.name, "keywords" to v.keywords,
                "isLive" to false),
            "storyboards" to o("playerStoryboardSpecRenderer" to o("spec" to "https://i.ytimg.com/sb/${v.id}/storyboard3_L\$L/\$N.jpg?sqp=stub" +
                "|48#27#100#10#10#0#default#rs\$stub0|160#90#${minOf(100, v.len)}#5#5#${v.len * 1000 / minOf(100, v.len)}#M\$M#rs\$stub1")),
            "captions" to o("playerCaptionsTracklistRenderer" to o(
                "captionTracks" to listOf(o("baseUrl" to cap.replace("caps=asr&", ""), "name" to st("English"), "languageCode" to "en"),
                    o("baseUrl" to "$cap&kind=asr", "name" to st("English (auto-generated)"), "languageCode" to "en", "kind" to "asr")))),
        )
    }
}
