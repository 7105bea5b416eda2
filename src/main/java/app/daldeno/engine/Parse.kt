package app.daldeno.engine

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Wrapper keys whose value is an item. */
private val ITEM_KEYS = setOf(
    "videoRenderer", "compactVideoRenderer", "gridVideoRenderer", "playlistVideoRenderer",
    "lockupViewModel", "shortsLockupViewModel", "reelItemRenderer", "channelRenderer",
    "playlistRenderer", "playlistPanelVideoRenderer"
)

private val ID = Regex("[\\w-]{11}")

private val UC = Regex("UC[\\w-]{22}")

private val VIEWS =
    Regex(
        "(?i)\\bviews?\\b|\\bwatching\\b|조회수|시청 ?중|vues?\\b|visualiza|просмотр|व्यू|ditonton|görüntüleme|ভিউ|观看|回視聴|Aufrufe"
    )

/**
 * Matches are anchored at the start or end for some languages, where the time word leads or
 * trails.
 */
private val AGO =
    Regex("(?i)\\bago\\b|전$|^streamed|스트리밍|^il y a|^há |назад|पहले|yang lalu|önce|আগে|前$|^hace |^vor ")

/**
 * Walks the whole renderer tree collecting items under the known item keys (first one per id
 * wins), skipping noise keys and continuation renderers.
 */
fun parseItems(root: JsonElement?): List<Item> {
    if (root == null) return emptyList()
    val byId = LinkedHashMap<String, Item>()
    fun walk(x: JsonElement) {
        if (x is JsonObject) for ((k, v) in x) {
            // An item key's value is parsed, not walked, so items nested inside another item are
            // never collected.
            if (k in ITEM_KEYS) {
                // Only the first item seen for an id is kept, and LinkedHashMap preserves
                // first-seen order, so later duplicates from other shelves never replace it.
                parseItem(k, v)?.let { if (!byId.containsKey(it.id)) byId[it.id] = it }
            } else if (k !in NOISE && k != "continuationItemRenderer") walk(v)
        } else if (x is JsonArray) for (c in x) walk(c)
    }
    walk(root)
    return byId.values.toList()
}

/** The last continuation token found in the tree. */
fun continuationOf(root: JsonElement?): String? {
    if (root == null) return null
    // Renderer tokens come before view-model tokens in this list, so a view-model token wins
    // whenever both kinds are present.
    return (root.findAll("continuationItemRenderer") + root.findAll("continuationItemViewModel"))
        .mapNotNull { getStr(it.findFirst("token")) }.lastOrNull()
}

/**
 * Any exception from a malformed node drops just this item; the surrounding walk carries on.
 */
fun parseItem(kind: String, v: JsonElement): Item? = try {
    when (kind) {
        "videoRenderer", "compactVideoRenderer", "gridVideoRenderer", "playlistVideoRenderer",
        "playlistPanelVideoRenderer" -> videoRenderer(v)
        "lockupViewModel" -> lockup(v)
        "shortsLockupViewModel" -> shortsLockup(v)
        "reelItemRenderer" -> getStr(at(v, "videoId"))?.let {
            Video(
                it,
                getText(at(v, "headline")) ?: "",
                viewsText = getText(at(v, "viewCountText")) ?: "",
                short = true
            )
        }
        "channelRenderer" -> channelRenderer(v)
        "playlistRenderer" -> playlistRenderer(v)
        else -> null
    }
} catch (e: Exception) {
    null
}

fun https(u: String?): String =
    if (u.isNullOrEmpty()) "" else if (u.startsWith("//")) "https:$u" else u

/**
 * Best (widest) image from a `thumbnails` list, else from a `sources` list.
 */
fun bestImage(e: JsonElement?): String {
    // An empty thumbnails list falls through to sources. With neither, the result is "".
    val thumbs =
        e
            ?.let { it.findFirst("thumbnails") }
            ?.let { getArr(it) }
            ?.takeIf { it.isNotEmpty() } ?:
            e?.let { it.findFirst("sources") }?.let { getArr(it) }
                ?: return ""
    // Entries without a width count as 0; on a tie maxByOrNull keeps the first.
    return https(
        thumbs
            .maxByOrNull { getInt(at(it, "width")) ?: 0 }
            ?.let { getStr(at(it, "url")) }
    )
}

private fun videoRenderer(v: JsonElement): Video? {
    val id = getStr(at(v, "videoId")) ?: return null
    // The whole id must be 11 word or hyphen characters; anything else is not a video.
    if (!ID.matches(id)) return null
    val owner =
        at(v, "longBylineText") ?: at(v, "ownerText")
            ?: at(v, "shortBylineText")
    // Live shows either as a BADGE_STYLE_TYPE_LIVE_NOW badge or as a LIVE thumbnail overlay.
    val badgeStyles = at(v, "badges")?.let { it.findAll("style") }?.mapNotNull { getStr(it) }
        ?: emptyList()
    val overlayStyles =
        at(v, "thumbnailOverlays")?.let { it.findAll("style") }?.mapNotNull { getStr(it) }
            ?: emptyList()
    val isLive =
        "BADGE_STYLE_TYPE_LIVE_NOW" in badgeStyles ||
            "LIVE" in overlayStyles
    return Video(
        id = id,
        title = getText(at(v, "title")) ?: getText(at(v, "headline")) ?: "",
        author = getText(owner) ?: "",
        channelId = owner?.let { it.findFirst("browseId") }?.let { getStr(it) } ?: "",
        lengthSec =
        getText(at(v, "lengthText"))?.let { secondsOf(it) }
            ?: getInt(at(v, "lengthSeconds"))
            ?: 0,
        viewsText = getText(at(v, "viewCountText")) ?: getText(at(v, "videoInfo")) ?: "",
        views = countOf(getText(at(v, "viewCountText")) ?: getText(at(v, "videoInfo")) ?: ""),
        publishedText = getText(at(v, "publishedTimeText")) ?: "",
        // Shorts: a reelWatchEndpoint or a SHORTS thumbnail overlay.
        live = isLive,
        short =
        at(
            v,
            "navigationEndpoint.reelWatchEndpoint"
        ) != null || "SHORTS" in overlayStyles,
        members = badgeStyles.any { it.contains("MEMBERS") },
        // Avatar: channelThumbnailSupportedRenderers, else channelThumbnail.
        avatar =
        bestImage(
            at(v, "channelThumbnailSupportedRenderers")
                ?: at(v, "channelThumbnail")
        )
    )
}

/**
 * lockupViewModel. The metadata rows can come in different orders, so views vs upload are
 * classified by content (views text → viewCount, "ago" text → uploadUtc), never by row/part index.
 */
private fun lockup(v: JsonElement): Item? {
    val id = getStr(at(v, "contentId")) ?: return null
    // Ads are lockups too (feedAdMetadataViewModel); skip them.
    if (at(v, "metadata.feedAdMetadataViewModel") != null) return null
    val type = getStr(at(v, "contentType")) ?: ""
    val meta = at(v, "metadata.lockupMetadataViewModel")
    val title = getText(at(meta, "title")) ?: ""
    val rows =
        getArr(
            if (meta != null) {
                at(
                    meta,
                    "metadata.contentMetadataViewModel.metadataRows"
                )
            } else {
                null
            }
        )
            ?: emptyList()
    // Rows with no text parts are dropped here, which shifts row indices; views and upload are
    // therefore classified by content below.
    val parts =
        rows.map { r ->
            (getArr(at(r, "metadataParts")) ?: emptyList()).mapNotNull {
                getText(at(it, "text"))
            }
        }
            .filter { it.isNotEmpty() }
    val thumb = at(v, "contentImage")
    val badges = thumb?.let { it.findAll("thumbnailBadgeViewModel") } ?: emptyList()
    val duration = badges.mapNotNull { getStr(at(it, "text")) }.firstOrNull() ?: ""
    val isLive = badges.any { (getStr(at(it, "badgeStyle")) ?: "").contains("LIVE") }
    // Ids under menuButton are skipped, and only a 24-character UC id counts as the channel.
    val channelId =
        (meta?.let { it.findAll("browseId", setOf("menuButton")) } ?: emptyList<JsonElement>())
            .mapNotNull { getStr(it) }.firstOrNull { UC.matches(it) } ?: ""

    // Anything typed and not a video becomes a playlist. An untyped lockup is a playlist only when
    // its id is not an 11-character video id, for example a 34-character list id.
    if (type != "LOCKUP_CONTENT_TYPE_VIDEO" && (type.isNotEmpty() || !ID.matches(id))) {
        return Playlist(
            id,
            title,
            bestImage(thumb),
            duration,
            parts.firstOrNull()?.firstOrNull() ?: ""
        )
    }
    // Row shapes: [views, upload?] | [channel, views, upload]. Classify by content, not index.
    val (channelName, vrows) =
        when {
            parts.isEmpty() -> "" to emptyList()
            // A single row holds only views and upload, so there is no channel name.
            parts.size == 1 -> "" to parts[0]
            else -> parts[0].first() to parts[1]
        }
    // For parts [["Chan"], ["1.2M views", "3 days ago"]], channelName is "Chan", viewsText is "1.2M
    // views" and publishedText is "3 days ago". The first part matching VIEWS in any row wins, else the first
    // text of the views row.
    val viewsText =
        parts.flatten().firstOrNull { VIEWS.containsMatchIn(it) }
            ?: vrows.getOrNull(0) ?: ""
    // Excluding viewsText stops one text that matches both patterns from filling both fields.
    val publishedText =
        parts.flatten().firstOrNull { it != viewsText && AGO.containsMatchIn(it) }
            ?: vrows.getOrNull(1)?.takeIf { it != viewsText } ?: ""

    return Video(
        id = id,
        title = title,
        author = channelName,
        channelId = channelId,
        lengthSec = secondsOf(duration.takeIf { ':' in it }),
        viewsText = viewsText,
        views = countOf(viewsText),
        publishedText = publishedText,
        live = isLive,
        avatar = bestImage(meta?.let { at(it, "image") }),
        members = meta?.let { it.findAll("badgeStyle") }?.any {
            (getStr(it) ?: "").contains("MEMBERS")
        } ?: false
    )
}

/** shortsLockupViewModel — Shorts shelves. */
private fun shortsLockup(v: JsonElement): Video? {
    val id =
        getStr(at(v, "onTap.innertubeCommand.reelWatchEndpoint.videoId"))
            ?: getStr(at(v, "entityId"))?.substringAfterLast('-')?.takeIf { ID.matches(it) }
                ?: return null
    val viewsText = getText(at(v, "overlayMetadata.secondaryText")) ?: ""
    return Video(
        id = id,
        title = getText(at(v, "overlayMetadata.primaryText")) ?: "",
        viewsText = viewsText,
        views = countOf(viewsText),
        short = true
    )
}

private fun channelRenderer(v: JsonElement): Channel? {
    val id = getStr(at(v, "channelId")) ?: return null
    val subs = getText(at(v, "subscriberCountText")) ?: ""
    val videos = getText(at(v, "videoCountText")) ?: ""
    // Which of the two texts holds the handle is not fixed, so both are checked.
    val counts = listOf(subs, videos)
    // The '@handle' can sit in either count text; the other non-blank one is the count.
    return Channel(
        id,
        getText(at(v, "title")) ?: "",
        bestImage(at(v, "thumbnail")),
        counts.firstOrNull { !it.startsWith("@") && it.isNotBlank() } ?: "",
        counts.firstOrNull { it.startsWith("@") }
            ?: ""
    )
}

private fun playlistRenderer(v: JsonElement): Playlist? {
    val id = getStr(at(v, "playlistId")) ?: return null
    return Playlist(
        id,
        getText(at(v, "title")) ?: "",
        bestImage(at(v, "thumbnails")),
        getText(at(v, "videoCountText")) ?: getStr(at(v, "videoCount")) ?: "",
        getText(at(v, "shortBylineText")) ?: getText(at(v, "longBylineText")) ?: ""
    )
}

/**
 * Endpoint URL of a text run → an absolute link (external unshimmed from ?q=, browse paths
 * absolutized) — or null when the run isn't navigable.
 */
fun linkOf(e: JsonElement?): String? {
    if (e == null) return null
    getStr(at(e, "urlEndpoint.url"))?.let { url ->
        Regex("[?&]q=([^&]+)").find(url)?.takeIf { url.substringBefore('?').endsWith("/redirect") }
            ?.groupValues?.get(1)?.let {
            urlDecode(it)
        }?.let { return it }
        // Site-relative paths get the host prepended; absolute URLs pass through.
        return if (url.startsWith("/")) "https://www.youtube.com$url" else url
    }
    getStr(at(e, "watchEndpoint.videoId"))?.let { vid ->
        val t = getInt(at(e, "watchEndpoint.startTimeSeconds"))
        // A start time of 90 gives "...watch?v=<id>&t=90s".
        return "https://www.youtube.com/watch?v=$vid${
        if (t !=
                null
        ) {
            "&t=${t}s"
        } else {
            ""
        }
        }"
    }
    val b =
        at(e, "browseEndpoint") ?: return null
    // canonicalBaseUrl takes precedence over browseId.
    getStr(at(b, "canonicalBaseUrl"))?.let { return "https://www.youtube.com$it" }
    val id = getStr(at(b, "browseId"))
        ?: return null
    return when {
        id.startsWith("UC") -> "https://www.youtube.com/channel/$id"
        // "VLabc" maps to list=abc. Other browse ids are not linkable.
        id.startsWith("VL") -> "https://www.youtube.com/playlist?list=${id.drop(2)}"
        else -> null
    }
}

/** Run-text concatenation that keeps which runs are links. */
fun linkedText(e: JsonElement?): Pair<String, List<TextLink>> {
    val runs = getArr(at(e, "runs")) ?: emptyList()
    // Without runs the plain text is returned with no links.
    if (runs.isEmpty()) return (getText(e) ?: "") to emptyList()
    val sb = StringBuilder()
    val links = mutableListOf<TextLink>()
    for (r in runs) {
        // A run without text is skipped and adds no length, so later offsets stay consistent.
        val t = getStr(at(r, "text")) ?: continue
        // Link ranges are start-inclusive and end-exclusive in the joined text: runs "See " and
        // "here" give a link at 4..8.
        val s = sb.length
        sb.append(t)
        linkOf(at(r, "navigationEndpoint"))?.let { links += TextLink(s, sb.length, it) }
    }
    return sb.toString() to links
}

/**
 * The channel page's sections, each parsed on its own into a shelf. The player, continuation and
 * recognition sections and sections without items are not shelves.
 */
fun parseShelves(sections: List<JsonElement>, channelId: String): List<Shelf> {
    val noShelf =
        setOf(
            "channelVideoPlayerRenderer",
            "continuationItemRenderer",
            "recognitionShelfRenderer"
        )
    return sections.mapNotNull { s ->
        val c = at(s, "itemSectionRenderer.contents.0") ?: s
        // The object's first key names the shelf kind, and its value is the body.
        val (kind, body) = (c as? JsonObject)?.entries?.firstOrNull() ?: return@mapNotNull null
        if (kind in noShelf) return@mapNotNull null
        val items = parseItems(body)
        if (items.isEmpty()) return@mapNotNull null
        val browse =
            (at(body, "endpoint") ?: at(body, "title"))
                ?.let { it.findFirst("browseEndpoint") }
        val browseId = getStr(at(browse, "browseId"))
        Shelf(
            title = getText(at(body, "title") ?: at(body, "headerRenderer")?.findFirst("title"))?.trim() ?: "",
            items = items,
            // See-all target: a VL-prefixed playlist browseId, prefix dropped.
            playlistId =
            browseId
                ?.takeIf { it.startsWith("VL") }
                ?.drop(2),
            // The section's own browse params, only when it browses this same channel.
            tabParams =
            if (browseId ==
                channelId
            ) {
                getStr(at(browse, "params"))
            } else {
                null
            }
        )
    }
}

/** Every post from every Community shelf, deduped (a post can appear on two shelves). */
fun parsePosts(root: JsonElement?): List<Post> =
    root?.let { it.findAll("backstagePostRenderer") }?.mapNotNull(::post)?.distinctBy { it.id }
        ?: emptyList()

/**
 * A malformed post is dropped instead of failing the whole list.
 */
private fun post(p: JsonElement): Post? = try {
    val id = getStr(at(p, "postId")) ?: return null
    val (text, links) = linkedText(at(p, "contentText"))
    val att = at(p, "backstageAttachment")
    val single = at(att, "backstageImageRenderer")
    // A single image takes precedence over the multi-image list; empty URLs are filtered out
    // below.
    val images =
        single?.let { listOf(bestImage(at(it, "image"))) } ?: (
            getArr(
                at(att, "postMultiImageRenderer.images")
            )
                ?: emptyList()
            ).map { bestImage(at(it, "backstageImageRenderer.image")) }
    val video = att?.let { parseItems(it) }?.filterIsInstance<Video>()?.firstOrNull()
    val linked = att?.let { parseItems(it) }?.filterIsInstance<Playlist>()?.firstOrNull()
    val poll = at(att, "pollRenderer")
    Post(
        id = id,
        author = getText(at(p, "authorText")) ?: "",
        avatar = bestImage(at(p, "authorThumbnail")),
        published = getText(at(p, "publishedTimeText")) ?: "",
        text = text,
        links = links,
        likes = getText(at(p, "voteCount"))?.trim() ?: "",
        replies =
            getText(
                at(p, "actionButtons")?.let { it.findFirst("replyButton") }
                    ?.let { it.findFirst("text") }
            )
                ?.trim() ?: "",
        images = images.filter { it.isNotEmpty() },
        video = video,
        playlist = linked,
        poll = getArr(at(poll, "choices"))?.mapNotNull { getText(at(it, "text")) }
            ?: emptyList(),
        pollVotes = getText(at(poll, "totalVotes")) ?: ""
    )
} catch (e: Exception) {
    null
}

/** Chapters from description lines opening with 0:00-shaped times: at least three lines,
 * starting at 0 and strictly rising; anything else yields no chapters. */
fun chaptersIn(description: String): List<Chapter> {
    // Accepts optional hours, brackets and a separator: "[1:02:03] - Intro" gives 3723 s, which is
    // 3723000 ms.
    val ts = Regex("""^\s*[\[(]?((?:\d{1,2}:)?\d{1,2}:\d{2})[\])]?\s*[-–—:|.]?\s*(.+)$""")
    val hits =
        description.lineSequence().mapNotNull { l ->
            ts.find(l)?.let {
                Chapter(
                    it.groupValues[2].trim(),
                    secondsOf(it.groupValues[1]) * 1000L
                )
            }
        }.toList()
    // Real chapter lists start at 0 and rise strictly.
    return if (hits.size < 3 ||
        hits[0].startMs !=
        0L
    ) {
        emptyList()
    } else if (hits.zipWithNext().any { it.second.startMs <= it.first.startMs }) {
        emptyList()
    } else {
        hits
    }
}
