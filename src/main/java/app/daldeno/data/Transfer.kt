/*
 * Converts a library to and from outside subscription, history and playlist formats. `exportFile`
 * serialises a `Library` into an OPML outline, a subscriptions CSV, an Invidious-style JSON, or
 * the own backup JSON. `parse` runs a fixed chain of content checks, stopping at the first that
 * yields data, and returns an `Imported` tagged with the detected format (null when nothing
 * matched). `merge` then folds an `Imported` into the stored library inside `store.lib.update`,
 * only adding entries and never removing them, and counts what was added in an `ImportResult`. All
 * channel and video ids pass through the `UCID` and `VID` patterns before they are kept.
 */
package app.daldeno.data

import app.daldeno.engine.Sys
import app.daldeno.engine.at
import app.daldeno.engine.getArr
import app.daldeno.engine.getBool
import app.daldeno.engine.getLong
import app.daldeno.engine.getStr
import app.daldeno.engine.hex
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.random.Random

/**
 * Channel id pattern: "UC" plus 22 word or hyphen characters; used with `matches` for whole
 * strings and with `find`/`containsMatchIn` to pull ids out of URLs and lines.
 */
val UCID = Regex("UC[\\w-]{22}")
/**
 * Video id pattern of exactly 11 word or hyphen characters; with `matches` a longer string is
 * rejected.
 */
val VID = Regex("[\\w-]{11}")

/**
 * Backup export and importers for NewPipe, Invidious, FreeTube, PocketTube,
 * Google Takeout, subscription outlines and CSV.
 *
 * The own export stamps `{"format":"daldeno-backup"}`. `parse` detects the origin
 * by content cues.
 */
object Transfer {

    // Suffixes stripped from a Takeout CSV filename to recover the playlist title.
    private val TAKEOUT_SUFFIXES = listOf("-videos", "-video", "", "-vidéos", "-vídeos", "-videó", "", "", "", "", "-filmy")

    /** Takeout playlist titles (lowercase) that stand for likes and watch later. */
    private val LIKED = setOf("liked videos", "좋아요 표시한 동영상", "vidéos j'aime", "videos que me gustan",
        "videos mit „mag ich“-bewertung", "高く評価した動画")
    // Compared against the lowercased playlist title, so the case of the title in the file does
    // not matter.
    private val LATER = setOf("watch later", "나중에 볼 동영상", "à regarder plus tard",
        "ver más tarde", "später ansehen", "後で見る")

    // ── Exports ──────────────────────────────────────────────────────
    /** Produces (filename, bytes) for the chosen format. */
    fun exportFile(lib: Library, format: String): Pair<String, ByteArray> {
        // Day stamp shared by every export filename, so exports of different formats made on the
        // same day carry the same date.
        val stamp = Sys.today()
        return when (format) {
            // Subscriptions as an RSS outline document.
            "opml" -> "subscriptions-$stamp.opml" to buildString {
                append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"1.1\">\n  <head><title>DaldeNo subscriptions</title></head>\n  <body>\n    <outline text=\"YouTube\" title=\"YouTube\">")
                // Each subscription becomes an RSS outline pointing at the channel's public video
                // feed; an empty name falls back to the channel id.
                lib.subs.forEach { (id, s) ->
                    val n = xml(s.name.ifEmpty { id })
                    append("\n      <outline text=\"$n\" title=\"$n\" type=\"rss\" xmlUrl=\"https://www.youtube.com/feeds/videos.xml?channel_id=$id\"/>")
                }
                append("\n    </outline>\n  </body>\n</opml>\n")
            }.encodeToByteArray()

            // YouTube-style subscriptions CSV.
            "csv" -> "subscriptions-$stamp.csv" to buildString {
                // Header row matching the column order written by the following line; the id and
                // URL are written raw and only the title goes through `csv`.
                appendLine("Channel Id,Channel Url,Channel Title")
                lib.subs.forEach { (id, s) -> appendLine("$id,http://www.youtube.com/channel/$id,${csv(s.name)}") }
            }.encodeToByteArray()

            // Invidious schema: history as bare ids, playlists with their videos.
            "invidious" -> "invidious-export-$stamp.json" to buildJsonObject {
                // Invidious stores subscriptions as bare channel id strings, which is also the
                // shape `parse` recognises as "invidious" on re-import.
                put("subscriptions", buildJsonArray { lib.subs.keys.forEach { add(it) } })
                // History keeps only ids, so titles and watch times do not survive this format.
                put("watch_history", buildJsonArray { lib.hist.forEach { add(it.id) } })
                // An empty object keeps the key present for readers that expect it.
                put("preferences", JsonObject(emptyMap()))
                put("playlists", buildJsonArray {
                    lib.playlists.values.forEach { pl ->
                        add(buildJsonObject {
                            put("title", pl.title); put("description", ""); put("privacy", "Private")
                            put("videos", buildJsonArray { pl.items.forEach { add(it.id) } })
                        })
                    }
                })
            }.toString().encodeToByteArray()

            // Own format: the whole library behind a format header.
            else -> {
                // The library is serialised with the same `storeJson` used for storage, then
                // re-wrapped so the format header can sit beside its fields.
                val body = storeJson.encodeToJsonElement(Library.serializer(), lib) as JsonObject
                val out = JsonObject(buildMap {
                    // This "format" value is what `parse` tests for to recognise its own backups.
                    put("format", JsonPrimitive("daldeno-backup")); put("version", JsonPrimitive(1))
                    // Export time in seconds, not milliseconds.
                    put("exported", JsonPrimitive(Sys.nowMs() / 1000))
                    body.forEach { (k, v) -> put(k, v) }
                })
                "daldeno-backup-$stamp.json" to out.toString().encodeToByteArray()
            }
        }
    }

    // Quotes a field only when it holds a comma, quote or newline, doubling inner quotes: `a,"b"`
    // becomes `"a,""b"""`.
    private fun csv(s: String) = if (s.any { it == ',' || it == '"' || it == '\n' }) "\"${s.replace("\"", "\"\"")}\"" else s
    // `&` is replaced first so the entities added afterwards are not escaped a second time.
    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    // ── Helpers ──────────────────────────────────────────────────────
    /** Accepts a bare id string or a stored video object. */
    private fun meta(e: JsonElement): Meta? {
        // A bare string becomes a `Meta` with only the id; strings that are not 11-character video
        // ids are dropped.
        if (e is JsonPrimitive) return (e.getStr() ?: return null).takeIf(VID::matches)?.let(::Meta)
        // Objects without a valid video id are dropped, while every other missing field defaults
        // to empty or zero.
        val id = e.at("id").getStr()?.takeIf(VID::matches) ?: return null
        return Meta(id, e.at("title").getStr() ?: "", e.at("author").getStr() ?: "",
            e.at("authorId").getStr() ?: "", e.at("len").getLong()?.toInt() ?: 0,
            e.at("published").getLong() ?: 0, e.at("views").getLong() ?: 0, at = e.at("at").getLong() ?: 0)
    }

    /** Reads a FreeTube video entry; millisecond stamps are told apart by
     * magnitude and normalised to seconds. */
    private fun freeTube(e: JsonElement, atMs: Long?): Meta? {
        // FreeTube entries keep the id under `videoId`, not `id`.
        val id = e.at("videoId").getStr()?.takeIf(VID::matches) ?: return null
        // Values above 100 billion are taken as milliseconds: 1_700_000_000_000 becomes
        // 1_700_000_000, while 1_700_000_000 passes unchanged; null becomes 0.
        val sec = { ms: Long? -> ms?.let { if (it > 100_000_000_000L) it / 1000 else it } ?: 0L }
        return Meta(id, (e.at("title").getStr() ?: "").take(300),
            (e.at("author").getStr() ?: "").take(300),
            e.at("authorId").getStr()?.takeIf { it.matches(UCID) } ?: "",
            e.at("lengthSeconds").getLong()?.toInt() ?: 0, sec(e.at("published").getLong()),
            e.at("viewCount").getLong() ?: 0, at = sec(atMs))
    }

    // ── Takeout HTML ─────────────────────────────────────────────────
    /** Decodes the few HTML entities found in the export. */
    private fun unhtml(s: String) = s.replace("&quot;", "\"").replace("&#39;", "'")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ")
        .replace("&amp;", "&").trim()

    /** Each entry is a div.content-cell with a link to the video and, when
     * present, another to the channel. */
    private fun takeoutHtml(text: String): List<Meta> {
        // Matches both www and music hosts; group 1 is the video id and group 2 the link text used
        // as the title.
        val watch = Regex("""href="https://(?:www|music)\.youtube\.com/watch\?v=([\w-]{11})[^"]*">([\s\S]*?)</a>""")
        // Only `/channel/UC…` links count as channel links, so an entry linking a channel another
        // way gets no author.
        val chan = Regex("""href="https://www\.youtube\.com/channel/(UC[\w-]{22})">([\s\S]*?)</a>""")
        // The lazy match stops at the first closing div, so each cell's text is scanned
        // separately.
        return Regex("""<div class="content-cell[^"]*body-1">([\s\S]*?)</div>""").findAll(text).mapNotNull { cell ->
            val inner = cell.groupValues[1]
            // Cells without a watch link, such as removed videos, produce no entry.
            val w = watch.find(inner) ?: return@mapNotNull null
            // A missing channel link leaves author and authorId empty rather than dropping the
            // entry.
            val ch = chan.find(inner)
            Meta(
                id = w.groupValues[1], title = unhtml(w.groupValues[2]).take(300),
                author = ch?.let { unhtml(it.groupValues[2]).take(300) } ?: "",
                authorId = ch?.groupValues?.get(1) ?: "",
            )
        }.take(20_000).toList().let { all ->
            // No date inside the cell: position stands in for the time, first entry newest.
            val now = Sys.nowMs() / 1000; all.mapIndexed { i, m -> m.copy(at = now - i) }
        }
    }

    /** Takeout playlist CSV: rows of video id and timestamp. The title comes
     * from a Title column, otherwise from the filename. */
    private fun takeoutPlaylist(text: String, name: String): Pair<String, List<Meta>>? {
        // Every line is split on commas into trimmed cells; rows are filtered in the next step.
        val rows = text.lines().map { l -> l.split(',').map { it.trim() } }
        // Only a leading yyyy-MM-dd is required, so both ISO and "yyyy-MM-dd HH:mm:ss UTC" stamps
        // pass.
        val iso = Regex("""^\d{4}-\d{2}-\d{2}""")
        val items = rows.mapNotNull { r ->
            val id = r.getOrNull(0)?.takeIf(VID::matches) ?: return@mapNotNull null
            // A row counts only when its second cell starts with a date, which also drops the
            // header row.
            val stamp = r.getOrNull(1)?.takeIf(iso::containsMatchIn) ?: return@mapNotNull null
            // Falls back to the "yyyy-MM-dd HH:mm:ss UTC" form.
            val at = Sys.isoSeconds(stamp) ?: Sys.isoSeconds(stamp.replace(" UTC", "Z").replace(' ', 'T')) ?: 0L
            // The result carries only id and time; titles and channels are filled in elsewhere.
            Meta(id, at = at)
        }
        // Null tells `parse` this was not a Takeout playlist, letting it fall through to the plain
        // CSV check.
        if (items.isEmpty()) return null
        // The Title column is looked up case-insensitively in the first row.
        val header = rows.first(); val ti = header.indexOfFirst { it.equals("Title", true) }
        // The title is read from the second row only, so a file with no Title cell there uses the
        // filename.
        val title = (if (ti >= 0) rows.getOrNull(1)?.getOrNull(ti) else null).orEmpty()
            .ifEmpty {
                // Directory parts for both separators and the extension are removed, then the
                // first listed suffix that matches: "Watch later-videos.csv" gives "Watch later".
                name.substringAfterLast('/').substringAfterLast('\\').substringBeforeLast('.')
                    .let { base -> TAKEOUT_SUFFIXES.firstOrNull { base.endsWith(it, ignoreCase = true) }?.let { base.dropLast(it.length) } ?: base }
            }
        // The title is trimmed and capped at 150 characters, the cap used for playlist titles
        // throughout `parse`.
        return title.trim().take(150) to items
    }

    // ── Detection ────────────────────────────────────────────────────
    fun parse(raw: String, name: String = ""): Imported {
        // Surrounding whitespace is removed so the prefix checks below see the first real
        // character.
        val text = raw.trim()
        // Insertion-ordered map, so subscriptions keep file order and `parseSub` can keep the
        // first entry per id.
        val subs = linkedMapOf<String, Sub>()
        // Null whenever the whole text is not one JSON value, as with NDJSON holding several
        // lines, HTML or CSV.
        val root = runCatching { storeJson.parseToJsonElement(text) }.getOrNull()

        // FreeTube: NDJSON (one object per line), a single document, or an
        // array of playlist documents; all converge on a list of documents.
        val docs = when {
            // NDJSON case: each line starting with "{" is parsed by itself and lines that fail to
            // parse are skipped.
            root == null && text.startsWith("{") -> text.lineSequence()
                .mapNotNull { it.trim().takeIf { s -> s.startsWith("{") }?.let { s -> runCatching { storeJson.parseToJsonElement(s) }.getOrNull() } }.toList()
            // A single object counts as FreeTube only if it holds a playlist name or a watch time.
            root is JsonObject && (root.containsKey("playlistName") || root.containsKey("timeWatched")) -> listOf(root)
            // A plain array of playlist documents.
            root is JsonArray && root.firstOrNull()?.at("playlistName") != null -> root
            else -> null
        }
        // An empty or null list skips the FreeTube branch, so any other JSON reaches the later
        // checks.
        if (!docs.isNullOrEmpty()) {
            // Watched videos and playlists are collected across all documents before one result is
            // built.
            val watched = mutableListOf<Meta>(); val playlists = mutableListOf<Pair<String, List<Meta>>>()
            for (d in docs) {
                // Deleted records are skipped before their subscriptions, playlists or history are
                // read.
                if (d.at("\$\$deleted").getBool()) continue   // tombstone
                // Any document may carry subscriptions, whether or not it is a playlist or history
                // record.
                d.at("subscriptions").getArr().forEach { parseSub(subs, it.at("id").getStr(), it.at("name").getStr(), it.at("thumbnail").getStr()) }
                // A playlist name makes the document a playlist; otherwise a watch time makes it a
                // history record.
                val title = d.at("playlistName").getStr()
                if (title != null) {
                    // Each item's time added becomes its `at`, normalised to seconds by
                    // `freeTube`.
                    val items = d.at("videos").getArr().mapNotNull { v -> freeTube(v, v.at("timeAdded").getLong()) }
                    playlists += title.take(150) to items
                } else if (d.at("timeWatched") != null) freeTube(d, d.at("timeWatched").getLong())?.let(watched::add)
            }
            // Documents that yield nothing let parsing fall through to the other formats.
            if (subs.isNotEmpty() || playlists.isNotEmpty() || watched.isNotEmpty())
                // Newest first, then `distinctBy` keeps the newest record per video, capped at
                // 20,000.
                return Imported("freetube", subs, watched.sortedByDescending { it.at }.distinctBy { it.id }.take(20_000), playlists)
        }

        // Our own format.
        if (root is JsonObject && root["format"].getStr() == "daldeno-backup") {
            (root["subs"] as? JsonObject)?.forEach { (id, v) -> parseSub(subs, id, v.at("name").getStr(), v.at("thumb").getStr()) }
            // Every field of the backup is validated again on import rather than decoded straight
            // into a `Library`.
            return Imported("daldeno",
                subs, root["hist"].getArr().mapNotNull(::meta),
                (root["playlists"] as? JsonObject)?.values?.map { it.at("title").getStr().orEmpty().take(150) to it.at("items").getArr().mapNotNull(::meta) } ?: emptyList(),
                root["wl"].getArr().mapNotNull(::meta), root["likes"].getArr().mapNotNull(::meta),
                root["dislikes"].getArr().mapNotNull { it.getStr()?.takeIf(VID::matches) },
                (root["pos"] as? JsonObject)?.mapNotNull { (k, v) ->
                    val a = v.getArr().mapNotNull { it.getLong() }
                    // Only entries keyed by a video id with exactly three numeric values are kept;
                    // non-numbers are dropped first, so an array containing one fails the size
                    // check.
                    if (k.matches(VID) && a.size == 3) k to a else null
                }?.toMap() ?: emptyMap(),
                root["groups"].getArr().mapNotNull { g -> g.at("name").getStr()?.trim()?.take(60)?.let { it to g.at("channels").getArr().mapNotNull { c -> c.getStr()?.takeIf(UCID::matches) } } },
            )
        }

        // PocketTube: JSON object mapping label → array of channel ids or of
        // objects with a channel id.
        pocketTube(root)
            ?.let { groups ->
                groups.forEach { (_, ids) -> ids.forEach { parseSub(subs, it) } }
                // `pocketTube` refuses objects holding "format" or "subscriptions", so Invidious,
                // NewPipe and FreeTube subscription objects still reach the next branch.
                return Imported("pockettube", subs, groups = groups)
            }

        // Invidious, NewPipe and FreeTube (subscriptions).
        if (root is JsonObject && root["subscriptions"] is JsonArray) {
            // Subscription rows are read only after the checks above have ruled out the own format
            // and PocketTube.
            val rows = root["subscriptions"].getArr()
            // NewPipe entries carry a url, FreeTube entries are other objects,
            // Invidious uses bare id strings.
            val first = rows.firstOrNull()
            // The format is chosen from the first row alone and then applied to every row.
            val who = when {
                first is JsonObject && first.containsKey("url") -> "newpipe"
                first is JsonObject -> "freetube"
                else -> "invidious"
            }
            rows.forEach { e -> when (who) {
                "newpipe" -> if ((e.at("service_id").getStr() ?: "0") == "0")
                    // The channel id is taken from anywhere inside the URL.
                    UCID.find(e.at("url").getStr() ?: "")?.value?.let { parseSub(subs, it, e.at("name").getStr()) }
                "freetube" -> parseSub(subs, e.at("id").getStr(), e.at("name").getStr(), e.at("thumbnail").getStr())
                else -> parseSub(subs, e.getStr())
            } }
            // The current time in seconds is the base for the invented watch times below.
            val now = Sys.nowMs() / 1000
            // History carries no times, so list order stands in: with now = 1000 the entries get
            // 1000, 999, 998, …, capped at 3000.
            val hist = root["watch_history"].getArr().mapNotNull { it.getStr()?.takeIf(VID::matches) }.take(3000).mapIndexed { i, id -> Meta(id, at = now - i) }
            // Untitled playlists become "Imported"; videos are bare ids without titles.
            val playlists = root["playlists"].getArr().map { p ->
                (p.at("title").getStr() ?: "Imported").take(150) to p.at("videos").getArr().mapNotNull { it.getStr()?.takeIf(VID::matches) }.map(::Meta)
            }
            // The format string is the one chosen from the first subscription row.
            return Imported(who, subs, hist, playlists)
        }

        // Array of objects: an Invidious subscription list, or Takeout watch
        // history when entries carry "titleUrl" or "header".
        if (root is JsonArray && root.firstOrNull() is JsonObject) {
            // Only the first element decides between the two array shapes.
            val first = root.first() as JsonObject
            // Without "titleUrl" or "header" the array is treated as channel objects, using
            // authorId/author and falling back to id/name.
            if (!first.containsKey("titleUrl") && !first.containsKey("header")) {
                root.forEach { e ->
                    parseSub(subs, e.at("authorId").getStr() ?: e.at("id").getStr(), e.at("author").getStr() ?: e.at("name").getStr())
                }
                // This branch yields subscriptions only.
                return Imported("invidious-subscriptions", subs)
            }
            // The 20,000 cap applies before filtering, so entries without a video link still count
            // toward it.
            val items = root.take(20_000).mapNotNull { e ->
                val id = Regex("""[?&]v=([\w-]{11})""").find(e.at("titleUrl").getStr() ?: "")?.groupValues?.get(1)
                    ?: return@mapNotNull null
                // Author name and URL are read from the element at path "subtitles.0".
                val a = e.at("subtitles.0")
                // The "Watched " prefix Takeout puts in front of titles is removed.
                Meta(id, title = (e.at("title").getStr() ?: "").removePrefix("Watched "),
                    author = a.at("name").getStr() ?: "",
                    authorId = UCID.find(a.at("url").getStr() ?: "")?.value ?: "",
                    at = Sys.isoSeconds(e.at("time").getStr() ?: "") ?: 0L)
            }
            // Records with no parsable time keep `at` = 0, which `merge` replaces with the import
            // time.
            return Imported("takeout-history", hist = items)
        }

        // Takeout watch history as HTML.
        if (root == null && text.contains("content-cell") && text.contains("youtube.com/watch?v="))
            // An empty result falls through to the outline and CSV checks.
            takeoutHtml(text).takeIf(List<Meta>::isNotEmpty)?.let {
                return Imported("takeout-history", hist = it)
            }

        // Outline documents, then Takeout playlist CSV and plain CSV.
        val head = text.take(500).lowercase()
        // "<opml" is searched only in the lowercased first 500 characters, while "<outline" is
        // searched in the whole text.
        if (head.contains("<opml") || text.contains("<outline")) {
            // Only opening outline tags are scanned; their attributes hold both id and name.
            Regex("<outline\\b[^>]*>").findAll(text).forEach { m ->
                val tag = m.value
                // Tags with no channel id, such as the wrapping group outline, are skipped.
                val id = UCID.find(tag)?.value ?: return@forEach
                // The first title or text attribute in the tag wins, in double or single quotes,
                // then common entities are decoded.
                val name = Regex("""\b(?:title|text)=(?:"([^"]*)"|'([^']*)')""").find(tag)
                    ?.let { it.groupValues[1].ifEmpty { it.groupValues[2] } }
                    ?.replace("&amp;", "&")?.replace("&quot;", "\"")?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&#39;", "'")
                // A missing name falls back to the id inside `parseSub`.
                parseSub(subs, id, name)
            }
            // A null format tells the caller that an outline was found but held no channels.
            return Imported(if (subs.isEmpty()) null else "opml", subs)
        }
        // Takeout playlist CSV.
        if (root == null && !UCID.containsMatchIn(text)) {
            // Tried only for non-JSON text with no channel id anywhere, so subscription CSVs never
            // get here.
            takeoutPlaylist(text, name)?.let { (title, items) ->
                return when (title.lowercase()) {
                    in LIKED -> Imported("takeout-playlist", likes = items)
                    in LATER -> Imported("takeout-playlist", wl = items)
                    else -> Imported("takeout-playlist", playlists = listOf(title to items))
                }
            }
        }
        // Last resort: any text containing a channel id is read line by line as CSV.
        if (UCID.containsMatchIn(text)) {
            text.lines().forEach { line ->
                val cols = line.split(',').map { it.trim() }
                // A cell that is exactly a channel id is preferred, otherwise the first id found
                // anywhere in the line; lines without one are skipped.
                val id = cols.firstOrNull { it.matches(UCID) } ?: UCID.find(line)?.value ?: return@forEach
                // The third cell is the name, as in the export layout, unless it is itself a
                // channel id.
                parseSub(subs, id, cols.getOrNull(2)?.takeIf { !it.matches(UCID) })
            }
            // The header row has no channel id, so it never becomes a subscription.
            return Imported("csv", subs)
        }
        // No detector matched, so the result has a null format and no data.
        return Imported(null)
    }

    // Stores a subscription only for a valid channel id not already present, so the first
    // occurrence wins; the name falls back to the id, capped at 200, and the thumbnail is capped
    // at 500.
    private fun parseSub(subs: MutableMap<String, Sub>, id: String?, name: String? = "", thumb: String? = "") {
        if (id != null && id.matches(UCID) && id !in subs) subs[id] = Sub((name ?: "").ifEmpty { id }.take(200), (thumb ?: "").take(500))
    }

    // ── PocketTube ───────────────────────────────────────────────────
    /** Label → array of channel ids or of objects with a channel id. A root object
     * with "format"/"subscriptions" belongs to another format. Labels that
     * coincide are merged. */
    private fun pocketTube(root: JsonElement?): List<Pair<String, List<String>>>? {
        // Only a JSON object can be a PocketTube export.
        val obj = root as? JsonObject ?: return null
        // These keys mark the own backup and the subscription formats, which are parsed elsewhere.
        if (obj.containsKey("format") || obj.containsKey("subscriptions")) return null
        val groups = linkedMapOf<String, MutableList<String>>()
        // Values that are not arrays, or that yield no channel ids, add no group.
        obj.forEach { (key, arr) ->
            if (arr !is JsonArray) return@forEach
            // An element may be the id string itself or an object with an id or channelId field.
            val ids = arr.mapNotNull { e ->
                (e.getStr() ?: e.at("id").getStr() ?: e.at("channelId").getStr())?.takeIf { it.matches(UCID) }
            }
            if (ids.isEmpty()) return@forEach
            val label = key.replace(Regex(""), "").replace(Regex(""), "").trim().ifEmpty { key }.take(60)
            // Keys that reduce to the same label share one list.
            groups.getOrPut(label) { mutableListOf() }.addAll(ids)
        }
        // Ids are de-duplicated per group; null when no group was found, letting `parse` continue.
        return groups.map { (label, ids) -> label to ids.distinct() }.takeIf { it.isNotEmpty() }
    }

    // ── Merge (additive) ─────────────────────────────────────────────
    fun merge(store: Store, p: Imported): ImportResult {
        // Import time in seconds, used to stamp new subscriptions and undated history.
        val now = Sys.nowMs() / 1000
        // Counts are gathered while the update lambda runs and returned afterwards.
        var r = ImportResult(p.format ?: "?", 0, 0, 0, 0)
        store.lib.update { lib ->
            val subs = lib.subs.toMutableMap()
            // Existing subscriptions are left untouched; only new ids are added, stamped with the
            // import time.
            p.subs.forEach { (id, s) -> if (id !in subs) { subs[id] = s.copy(at = now); r = r.copy(subs = r.subs + 1) } }

            // Imported videos already in history are skipped instead of updating their time.
            val known = lib.hist.map(Meta::id).toSet()
            // Duplicates inside the import keep their first occurrence; a zero time becomes the
            // import time.
            val fresh = p.hist.filter { it.id !in known }.distinctBy(Meta::id).map { if (it.at == 0L) it.copy(at = now) else it }
            // Counts every fresh entry, including any later cut by the 3000 cap.
            r = r.copy(hist = fresh.size)
            // Newest first across old and new entries, capped at 3000.
            val hist = (lib.hist + fresh).sortedByDescending(Meta::at).take(3000)

            val pos = lib.pos.toMutableMap()
            // The entry with the larger third value wins, and a missing one counts as -1: stored
            // 40 against imported 55 takes the import.
            p.pos.forEach { (id, v) -> if ((pos[id]?.getOrNull(2) ?: -1L) < v[2]) pos[id] = v }   // deja más avanzado

            // A playlist is a duplicate only when its title and its exact ordered id list both
            // match an existing one.
            val existing = lib.playlists.values.map { it.title to it.items.map(Meta::id) }.toSet()
            val pl = lib.playlists.toMutableMap()
            // Empty playlists are never added.
            p.playlists.forEach { (title, items) ->
                if (items.isNotEmpty() && (title to items.map(Meta::id)) !in existing) {
                    // Each added playlist gets a random 16-hex-character key and at most 5000
                    // items, while the video count adds the full item count.
                    pl[Random.nextBytes(8).hex()] = PlaylistData(title.ifEmpty { "Imported" }, items.take(5000), now)
                    r = r.copy(playlists = r.playlists + 1, videos = r.videos + items.size)
                }
            }

            // Groups are matched by exact name, and matching groups take the union of their
            // channels.
            val groups = lib.groups.toMutableList()
            p.groups.forEach { (name, ids) ->
                val i = groups.indexOfFirst { it.name == name }
                if (i < 0) groups += SubGroup(name, ids)
                else groups[i] = groups[i].copy(channels = (groups[i].channels + ids).distinct())
            }

            // Watch later and likes keep existing entries first; dislikes are joined and
            // de-duplicated.
            lib.copy(subs = subs, hist = hist, pos = pos,
                wl = lib.wl.addMissing(p.wl), likes = lib.likes.addMissing(p.likes),
                dislikes = (lib.dislikes + p.dislikes).distinct(), playlists = pl, groups = groups)
        }
        return r
    }

    // Adds only items whose id is not already in the receiver and keeps the first 5000.
    private fun List<Meta>.addMissing(new: List<Meta>) =
        (this + new.filter { n -> none { it.id == n.id } }).take(5000)
}
