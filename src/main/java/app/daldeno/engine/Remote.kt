package app.daldeno.engine

import kotlinx.serialization.json.JsonPrimitive
import okio.Path

/**
 * Remote data from GitHub: the player catalog and the app's releases.
 */
object Remote {
    /** Remote player catalog. */
    private const val CLIENTS_URL =
        "https://raw.githubusercontent.com/example-dev/daldeno/android-app/clients.json"

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    const val DAY = 86_400_000L

    /** GitHub releases API. */
    private const val RELEASES_URL =
        "https://api.github.com/repos/example-dev/daldeno/releases?per_page=30"

    /** Where the last fetched catalog is cached; set by the app. */
    @Volatile
    var clientsFile: Path? = null

    /** Optional GitHub token, sent as a Bearer header on API requests. */
    var githubToken: String? = null

    /** Markdown link: `[text](url)`. */
    private val link = Regex("""\[([^\]]+)]\([^)]*\)""")

    private fun ghHeaders(): Map<String, String> = buildMap {
        put("Accept", "application/vnd.github+json")
        // Without a token, requests go out with no Authorization header.
        githubToken?.let { put("Authorization", "Bearer $it") }
    }

    /**
     * Load the last cached catalog into the active list.
     */
    fun restoreClients() {
        // A missing file, unreadable text or bad catalog leaves Clients.PLAYERS untouched.
        runCatching { clientsFile?.readTextOrNull()?.let(::clients) }.getOrNull()
            ?.let { Clients.PLAYERS = it }
    }

    /**
     * Fetch the catalog and adopt it, then cache the file for [restoreClients].
     * Only changes [Clients.PLAYERS] on success; offline keeps what's live.
     */
    suspend fun refreshClients() {
        val text = runCatching { Net.get(CLIENTS_URL) }.getOrNull() ?: return
        val clients = runCatching { clients(text) }.getOrNull() ?: return
        // Adopt before caching. A failed write leaves the new list live, and the file only ever
        // holds text that parsed to a non-empty list.
        Clients.PLAYERS = clients
        runCatching { clientsFile?.let { it.writeText(text) } }
    }

    private fun clients(text: String): List<Client>? {
        val players = parse(text).at("players").arr
        // Entries missing name, version, id or userAgent are dropped. In extra, non-string
        // primitives become an Int when they parse as one, otherwise their content, such as "true"
        // or "1.5".
        val clients = players.mapNotNull { el ->
            Client(
                el.at("name").str ?: return@mapNotNull null,
                el.at("version").str ?: return@mapNotNull null,
                el.at("id").int ?: return@mapNotNull null,
                el.at("userAgent").str ?: return@mapNotNull null,
                el.at("extra").obj?.mapValues { (_, v) ->
                    (v as? JsonPrimitive)?.takeIf { !it.isString }?.let { it.content.toIntOrNull() ?: it.content }
                        ?: v.str ?: ""
                } ?: emptyMap(),
            )
        }
        // A catalog whose entries all lack a required field yields null. refreshClients then stops
        // before adopting or caching it.
        return clients.ifEmpty { null }
    }

    /** A release's curated "What's new" block. */
    data class Notes(val version: String, val lines: List<String>)

    /**
     * Read every "What's new" section from the GitHub releases whose tag starts
     * with [tag], newest first. Returns null when the fetch or parse fails
     * rather than an empty list, so a caller can keep showing what it knows.
     */
    suspend fun releaseNotes(tag: String = "app-v"): List<Notes>? {
        val text = runCatching { Net.get(RELEASES_URL, ghHeaders()) }.getOrNull() ?: return null
        /**
         * A parse failure returns null, not an empty list.
         */
        val releases = runCatching { parse(text).arr }.getOrNull() ?: return null
        return releases.asSequence()
            // Drafts are skipped.
            .filter { !it.at("draft").bool && it.at("tag_name").str?.startsWith(tag) == true }
            .map { Notes(it.at("tag_name").str!!.removePrefix(tag), whatsNew(it.at("body").str.orEmpty())) }
            .filter { it.lines.isNotEmpty() }
            .sortedByDescending { version(it.version) }
            .toList()
    }

    /**
     * Pull the "## What's new" section out of a release body.
     *
     * Keeps top-level bullets, indented sub-bullets, and the wrapped
     * continuation lines under each. Markdown links collapse to their text and
     * the rest of the inline syntax is stripped.
     */
    fun whatsNew(body: String): List<String> {
        val all = body.replace("\r", "").lines()
        // Matches a heading of any level, case-insensitively. Only the first such heading is used.
        val start = all.indexOfFirst { it.trimStart().startsWith("#") && it.contains("What's new", true) }
        if (start < 0) return emptyList()
        val out = mutableListOf<String>()
        for (line in all.drop(start + 1)) {
            // Any following heading, whatever its level, ends the section.
            if (line.trimStart().startsWith("#")) break
            if (line.isBlank()) continue
            val indent = line.length - line.trimStart().length
            var text = line.trimStart()
            // Only "- " and "* " mark bullets.
            val isBullet = text.startsWith("- ") || text.startsWith("* ")
            if (isBullet) text = text.drop(2)
            text = clean(text)
            when {
                // Every sub-bullet is written with exactly two spaces, whatever its source indent.
                isBullet && indent >= 2 -> out.add("  - $text")
                isBullet -> out.add("- $text")
                // Indented non-bullet text joins the previous entry with a space. Indented text
                // with nothing before it becomes its own entry.
                indent >= 2 && out.isNotEmpty() -> out[out.lastIndex] = "${out.last()} $text"
                else -> out.add(text)
            }
        }
        return out
    }

    /** Strip the inline markdown that's noise in plain text, keeping
     *  `**bold**` and unwrapping alert tags. */
    private fun clean(s: String): String = s
        .replace(link, "$1")                                // [text](url) -> text
        .replace("`", "")                                   // drop code ticks
        .replace("<br>", " ")                               // inline break -> space
        .replace("**", "\u0001")                            // shield bold from the single-* pass
        .replace("*", "")                                   // drop italics
        .replace("\u0001", "**")
        .replace("> [!", "[!")                              // unwrap GitHub alert quotes
        .trim()

    /**
     * Compares by the packed value of version(), not as text. For example "1.10.0" packs to (1 shl
     * 32) + (10 shl 16) and beats "1.9.9", and "2.0.0-beta" packs the same as "2.0.0". The order
     * holds only while minor and patch stay below 65536.
     */
    fun newer(a: String, b: String): Boolean = version(a) > version(b)

    /**
     * The newest non-draft release tagged with [tag], with its "What's new",
     * if it's newer than [current]; otherwise, or when offline, null. [asset]
     * picks the download by file-name suffix; null leaves the download unset.
     */
    suspend fun newerRelease(tag: String, current: String, asset: String?): Release? =
        newerReleaseWhere(tag, current, asset?.let { suffix -> { name: String -> name.endsWith(suffix) } })

    suspend fun newerReleaseWhere(tag: String, current: String, pick: ((String) -> Boolean)?): Release? {
        val text = runCatching { Net.get(RELEASES_URL, ghHeaders()) }.getOrNull() ?: return null
        // Drafts are skipped, same as the notes listing.
        val newest = (runCatching { parse(text).arr }.getOrNull() ?: emptyList())
            .filter { !it.at("draft").bool && it.at("tag_name").str?.startsWith(tag) == true }
            .maxByOrNull { version(it.at("tag_name").str!!.removePrefix(tag)) }
            ?: return null
        // The !! holds because the filter above kept only releases with a string tag_name.
        val version = newest.at("tag_name").str!!.removePrefix(tag)
        // Equal packed versions count as not newer, so tag "app-v1.2" against current "1.2.0"
        // returns null.
        if (version(version) <= version(current)) return null
        return Release(
            version = version,
            // Fall back to the releases list when the release has no page URL.
            page = newest.at("html_url").str ?: "https://github.com/example-dev/daldeno/releases",
            download = pick?.let { pick -> newest.at("assets").arr
                .firstOrNull { it.at("name").str?.let(pick) == true }?.at("browser_download_url").str },
            notes = whatsNew(newest.at("body").str.orEmpty()),
        )
    }

    data class Release(
        val version: String,
        val page: String,
        val download: String?,
        val notes: List<String> = emptyList(),
    )

    /**
     * Order versions by comparing them as three numeric fields packed into one
     * Long — non-digit suffixes are ignored.
     */
    internal fun version(v: String): Long = v
        .split('.')
        .take(3)
        .map { part -> part.takeWhile { it.isDigit() }.toLongOrNull() ?: 0L }
        .let { (it.getOrElse(0) { 0L } shl 32) + (it.getOrElse(1) { 0L } shl 16) + it.getOrElse(2) { 0L } }

}
