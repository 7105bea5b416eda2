package app.daldeno.engine

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonElement

/** Map a generic Video to a Song. */
fun Video.song(): Song = Song(
    id = id,
    title = title,
    artist = author,
    artistId = channelId,
    lengthSec = lengthSec,
)

/**
 * YouTube Music: search, songs, mixes, albums and artists, read through
 * InnerTube. Transport failures are thrown to the caller.
 */
object Music {

    /** params that switch the music search to artists / albums only. */
    internal const val ARTISTS = "EgWKAQIgAWoQEBAQBRAJEAoQBBAVEA4QEQ%3D%3D"
    internal const val ALBUMS = "EgWKAQIYAWoQEBAQBRAJEAoQBBAVEA4QEQ%3D%3D"

    /** Songs, artists and albums read in parallel. A read that fails comes
     *  out empty instead of failing the whole search. */
    suspend fun search(q: String): MusicResults = coroutineScope {
        // A length of 0 means unknown and is let through.
        val videos = async { runCatching { songsFor(q) }.getOrNull() ?: emptyList() }
        val artists = async { runCatching {
            cards(InnerTube.call("search", mapOf("query" to q, "params" to ARTISTS), Clients.MUSIC))
        }.getOrNull() ?: emptyList() }
        val albums = async { runCatching {
            cards(InnerTube.call("search", mapOf("query" to q, "params" to ALBUMS), Clients.MUSIC))
        }.getOrNull() ?: emptyList() }
        // The song list depends on the artist and album cards, so it waits for all three reads.
        // Unlike those reads, a failure while fetching the matched artist or album page is not
        // caught and fails the whole search.
        val songs = albumSongsFirst(q, artists.await(), albums.await(), videos.await())
        MusicResults(artists.await(), albums.await(), songs)
    }

    /**
     * Songs from a plain video search: no live, short or members-only
     * uploads, and, where the length is known, only one to fifteen minutes.
     */
    suspend fun songsFor(q: String): List<Song> =
        YouTube.search(q, YouTube.Filter.VIDEOS).items
            .filterIsInstance<Video>()
            .filter { !it.live && !it.short && !it.members && (it.lengthSec == 0 || it.lengthSec in 60..900) }
            .map { it.song() }

    internal suspend fun albumSongsFirst(
        q: String,
        artists: List<MusicCard>,
        albums: List<MusicCard>,
        videos: List<Song>,
    ): List<Song> = coroutineScope {
        // Prefer songs from the artist or album whose card matched the
        // query; otherwise keep the videos.
        val hit = run {
            // Matching is a case-insensitive substring test of the trimmed query in the card
            // title. Artist cards are tried before album cards. A blank query is contained in
            // every title, so it picks the first card there is.
            val query = q.trim().lowercase()
            (artists.firstOrNull { query in it.title.trim().lowercase() }
                ?: albums.firstOrNull { query in it.title.trim().lowercase() })
        } ?: return@coroutineScope videos
        // Any kind other than "artist" is read as an album page.
        val sourced = if (hit.kind == "artist")
            artist(hit.id).songs
        else
            album(hit.id).songs
        // If the matched page yields no songs, the videos are returned instead.
        sourced.ifEmpty { return@coroutineScope videos }
    }

    /** The songs of an album card; empty when the album can't be read. */
    suspend fun albumSongs(card: MusicCard): List<Song> = albumSongsOpened(card)

    suspend fun radio(videoId: String): List<Song> =
        // RDAMVM<id> is the mix playlist seeded by that video.
        mix("RDAMVM$videoId", videoId)

    /** Up-next for any watch playlist, as songs. */
    suspend fun mix(playlistId: String, videoId: String? = null): List<Song> {
        val d = InnerTube.call("next", mapOf("playlistId" to playlistId, "videoId" to videoId))
        // Only the items in the watch playlist panel are read.
        return parseItems(d.at("contents.twoColumnWatchNextResults.playlist.playlist.contents"))
            .filterIsInstance<Video>()
            // Live streams are left out.
            .filter { !it.live }
            .map { it.song() }
    }

    /** An album: its title/meta and the exact songs on it. */
    suspend fun album(browseId: String): AlbumPage {
        val d = InnerTube.call("browse", mapOf("browseId" to browseId), Clients.MUSIC)
        val h = d.findFirst("musicResponsiveHeaderRenderer")
            ?: d.findFirst("musicDetailHeaderRenderer")
        val artists = h.at("straplineTextOne.runs")?.arr ?: emptyList()
        // The first strapline run that links to a browse page gives the artist id, or "" if none
        // does.
        val artistId = artists.firstNotNullOfOrNull {
            it.at("navigationEndpoint.browseEndpoint.browseId").str
        } ?: ""
        val thumb = square(bestImage(h.at("thumbnail")))
        val album = h.at("title").text ?: ""
        val artist = artists.joinToString("") { it.at("text").str ?: "" }
        // Every row takes the album's title, id and header thumbnail. Its own artist and artist id
        // are kept only when non-empty.
        val songs = d.findAll("musicResponsiveListItemRenderer")
            .mapNotNull(::row)
            .map { s ->
                s.copy(
                    artist = s.artist.ifEmpty { artist },
                    artistId = s.artistId.ifEmpty { artistId },
                    album = album, albumId = browseId, art = thumb,
                )
            }
        return AlbumPage(
            album,
            h.at("subtitle").text ?: "",
            h.at("secondSubtitle").text ?: "",
            artist, artistId, thumb, songs,
        )
    }

    /**
     * An artist's home page: header, top songs and the carousel shelves.
     */
    suspend fun artist(browseId: String): ArtistPage {
        val d = InnerTube.call("browse", mapOf("browseId" to browseId), Clients.MUSIC)
        // The header comes as one of two renderers.
        val h = d.at("header")?.let {
            it.findFirst("musicImmersiveHeaderRenderer")
                ?: it.findFirst("musicVisualHeaderRenderer")
        }
        val name = h.at("title").text ?: ""
        val shelves = d.findAll("musicCarouselShelfRenderer")
            .mapNotNull { sec ->
            val title = sec.at("header.musicCarouselShelfBasicHeaderRenderer.title")
                .text ?: return@mapNotNull null
            val cards = sec.at("contents").arr
                .mapNotNull { it.at("musicTwoRowItemRenderer")?.let { t -> twoRow(t) } }
            // A shelf with a title but no usable cards is left out.
            if (cards.isEmpty()) null else title to cards
        }
        // Top songs are the rows under musicShelfRenderer.
        val topSongs = d.findAll("musicShelfRenderer")
            .flatMap { it.findAll("musicResponsiveListItemRenderer") }
            .mapNotNull(::row)
            // A row without a credit belongs to the page's artist.
            .map { it.copy(artist = it.artist.ifEmpty { name }) }
        // The header can carry a listener count; fall back to the
        // subscribe button's subscriber string.
        val listeners = h.at("monthlyListenerCount").text
            ?: h.at("subscriptionButton.subscribeButtonRenderer.subscriberCountText")
                .text ?: ""
        val thumb = bestImage(h.at("thumbnail"))
        val description = d.findFirst("musicDescriptionShelfRenderer")
            .at("description").text
            ?: h.at("description").text ?: ""
        // These are null when the header has no such button.
        val shuffleId = h.at("playButton")?.findFirst("playlistId").str
        val radioId = h.at("startRadioButton")?.findFirst("playlistId").str
        return ArtistPage(
            name, listeners, thumb, description, shuffleId, radioId, topSongs, shelves,
        )
    }

    /** Lowercased letters and digits only; bracketed parts are dropped
     *  unless [keepBrackets] is set. */
    internal fun norm(s: String, keepBrackets: Boolean = false): String {
        // Example: "Song (Live) ft. X!" gives "songftx".
        val t = if (keepBrackets) s else s.replace(BRACKETS, " ")
        return t.lowercase().filter { it.isLetterOrDigit() }
    }

    /** Splits an upload's title into candidate song titles and its channel
     *  (plus any artist found in the title) into candidate artists. */
    internal fun parts(title: String, channel: String): Pair<List<String>, List<String>> {
        // Example: "Artist - Song (Lyrics)" from channel "Artist - Topic" gives titles ["Song  ",
        // " "] and artists ["Artist", "Artist"]. Candidates are neither trimmed nor deduplicated.
        val t = title.replace(Regex("\\[.*?]|【.*?】"), " ").trim()
        var rest = t
        // Suffixes come off once each, in this order, so "X Official - Topic" becomes "X".
        val artists = mutableListOf(channel.removeSuffix(" - Topic").removeSuffix("VEVO").removeSuffix(" Official"))
        // A quoted title means what precedes it is the artist; otherwise
        // try an "Artist - Title" split.
        (Regex("['‘\"“](.+?)['’\"”]").find(rest)?.also {
            // A plain apostrophe also counts as a quote mark. When a quote matches, the dash split
            // is never tried.
            val head = t.substring(0, it.range.first).trim()
            if (head.isNotEmpty()) artists += head
            rest = it.groupValues[1]
        } ?: Regex("^(.+?)\\s+[-_–]\\s+(.+)$").find(rest)?.also {
            artists += it.groupValues[1]; rest = it.groupValues[2]
        })
        val trailer = rest.replace(WORDS, " ")
        val titles = (listOf(trailer.replace(BRACKETS, " ")) + IN_PARENS.findAll(trailer).map { it.groupValues[1] })
        return titles to artists
    }

    /**
     * There are no word boundaries, so these also match inside longer words.
     */
    private val WORDS = Regex("(?i)official|music video|m/?v|lyrics?( video)?|audio|visualizer|performance video|live clip")
    private val BRACKETS = Regex("""\(.*?\)|\[.*?]|（.*?）|【.*?】""")
    internal val IN_PARENS = Regex("[(（]([^()（）]+)[)）]")
    // Trailers that name a particular performance or version.
    internal val KEEP = Regex("""(?i)live|cover|remix|acoustic|\bver\b|ver\.|version|perform|stage|practice|dance|sped|slowed|\binst|karaoke|piano|concert|fancam|teaser|relay|mashup|nightcore|medley|full album|playlist|커버|라이브|무대|직캠|교차|리믹스|연습""")

    /**
     * A list row as a song. The artist string comes from the runs that
     * link to a channel, not from splitting the joined text.
     */
    private fun row(r: JsonElement): Song? {
        // A row with no video id in either place is dropped.
        val id = r.at("playlistItemData.videoId").str
            ?: r.findFirst("watchEndpoint").at("videoId").str ?: return null
        val cols = r.at("flexColumns").arr
            .map { it.at("musicResponsiveListItemFlexColumnRenderer.text") }
        // A row without a title in its first column is dropped.
        val title = cols.getOrNull(0).text ?: return null
        val credit = cols.getOrNull(1).at("runs").arr
        // Only runs whose browse id starts with "UC" count as artists. Other linked runs, such as
        // an album, are left out of the credit.
        val browseRuns = credit.filter {
            it.at("navigationEndpoint.browseEndpoint.browseId").str?.startsWith("UC") == true
        }
        // With no such run, the first run's text is used, unless it is blank or contains a colon.
        val artist = browseRuns.joinToString(", ") { it.at("text").str ?: "" }
            .ifEmpty { credit.firstOrNull()?.at("text").str?.takeIf { t -> t.isNotBlank() && !t.contains(":") }.orEmpty() }
        val duration = r.at("fixedColumns").arr
            .firstNotNullOfOrNull {
                it.at("musicResponsiveListItemFixedColumnRenderer.text").text
            }
        return Song(
            id = id, title = title, artist = artist,
            artistId = browseRuns.firstOrNull()
                ?.at("navigationEndpoint.browseEndpoint.browseId").str ?: "",
            lengthSec = secondsOf(duration),
            // Only googleusercontent URLs are kept; anything else is blanked.
            art = square(bestImage(r.at("thumbnail")))
                .let { if ("googleusercontent" in it) it else "" },
        )
    }

    /** Grid cards for the artists / albums search shelves. */
    internal fun cards(d: JsonElement): List<MusicCard> =
        d.findAll("musicResponsiveListItemRenderer")
            .mapNotNull { r ->
                val nav = r.at("navigationEndpoint.browseEndpoint")
                    ?: return@mapNotNull null
                // Entries without a browse id are skipped. Missing columns become "".
                val id = nav.at("browseId").str ?: return@mapNotNull null
                val cols = r.at("flexColumns").arr
                    .map { it.at("musicResponsiveListItemFlexColumnRenderer.text").text ?: "" }
                MusicCard(
                    id, cols.getOrElse(0) { "" }, cols.getOrElse(1) { "" },
                    square(bestImage(r.at("thumbnail"))), kindOf(nav),
                )
            }

    /** A two-row carousel card. */
    private fun twoRow(t: JsonElement): MusicCard? {
        val nav = t.at("navigationEndpoint.browseEndpoint") ?: return null
        val id = nav.at("browseId").str ?: return null
        return MusicCard(
            id = id,
            title = t.at("title").text ?: "",
            subtitle = t.at("subtitle").text ?: "",
            art = square(bestImage(t.at("thumbnailRenderer"))),
            kind = kindOf(nav),
        )
    }

    /**
     * An absent or unlisted page type gives "other".
     */
    private fun kindOf(b: JsonElement): String =
        when (b.at("browseEndpointContextSupportedConfigs.browseEndpointContextMusicConfig.pageType").str) {
            "MUSIC_PAGE_TYPE_ALBUM", "MUSIC_PAGE_TYPE_AUDIOBOOK" -> "album"
            "MUSIC_PAGE_TYPE_ARTIST", "MUSIC_PAGE_TYPE_USER_CHANNEL" -> "artist"
            "MUSIC_PAGE_TYPE_PLAYLIST" -> "playlist"
            else -> "other"
        }

    // Rewrites a =wN-hN size to a 544px square.
    private fun square(u: String) = u.replace(Regex("=w\\d+-h\\d+"), "=w544-h544")
}
