package app.daldeno.engine

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * If the query names an album, show that album's songs FIRST. Returns [videos] unchanged when
 * no album song matches.
 */
internal suspend fun CoroutineScope.albumSongsFirst(
    q: String, videos: List<Song>, albums: List<MusicCard>, artists: List<MusicCard>,
): List<Song> {
    val qn = Music.norm(q)
    // NORMALIZED names the query implies: the whole query and the titles of the top results.
    // songNames collects the artist names of the top results, their parenthesised parts and the single
    // words of both. Normalized before comparing so case/spacing/punctuation do not matter.
    val queryNames = mutableSetOf(qn)
    val songNames = mutableSetOf<String>()
    // At most 6 results are used, and KEEP titles never supply names.
    val top = videos.take(6).filter { !Music.KEEP.containsMatchIn(it.title) }
    for (v in top) {
        val (titles, artistNames) = Music.parts(v.title, v.artist)
        for (p in titles) queryNames += Music.norm(p)
        val all = artistNames + Music.IN_PARENS.findAll("${v.title} ${v.artist}").map { it.groupValues[1] }
        val withWords = all + all.flatMap { a -> a.split(' ') }   // also single words
        for (p in withWords) songNames += Music.norm(p)
    }
    // Drops the single letters that word-splitting produces, so they never count as matches.
    queryNames.removeAll { it.length < 2 }
    songNames.removeAll { it.length < 2 }
    fun albumMatches(a: MusicCard): Boolean {
        val parts = a.subtitle.split("\u2022").map { it.trim() }
        // With more than two entries, the first and the last one are left out.
        val mid = if (parts.size > 2) parts.subList(1, parts.size - 1) else parts
        // An entry matches when the query contains it, when it EQUALS a song name, or when it and
        // a song name contain one another and both are long enough.
        return mid.any { rawS ->
            val s = Music.norm(rawS); s.isNotEmpty() && (
                qn.contains(s) ||
                songNames.any { it == s } ||
                // min≥4 keeps short joins like "the" out.
                songNames.any { n -> n != s && minOf(n.length, s.length) >= 4 && (n.contains(s) || s.contains(n)) }
            )
        }
    }
    // The songs of albums whose name the query matches — up to 3 of them, fetched in parallel.
    // `picked` holds the songs that are picked.
    val opened = albums.filter { albumMatches(it) }.take(3)
        .map { a -> async { Music.albumSongs(a) } }
        .map { it.await() }
    val picked = mutableListOf<Song>(); val pickedNames = mutableSetOf<String>()
    val keep = Music.KEEP.containsMatchIn(q)
    for (list in opened) for (song in list) {
        // The strict pass needs an exact name match. Its picks land in `pickedNames`, so the looser pass
        // below cannot add them again.
        if (names(song).filter { a -> queryNames.any { it == a } }.isEmpty()) continue
        take(keep, qn, pickedNames, picked, song)
    }
    // Looser pass over the same albums: song names of at least 3 characters that appear inside
    // the query.
    for (list in opened) for (song in list) {
        if (names(song).any { n -> n.length >= 3 && qn.contains(n) }) take(keep, qn, pickedNames, picked, song)
    }
    // Nothing picked yet: search albums for the first two top results and harvest the songs of
    // the matching ones.
    if (picked.isEmpty()) {
        for (v in top.take(2)) {
            val (titles, artistNames) = Music.parts(v.title, v.artist)
            val cards = try {
                // An empty titles or artistNames list throws inside this try. That case is treated like a
                // failed search: no cards.
                Music.cards(InnerTube.call("search", mapOf("query" to titles.first().trim() + " " + artistNames.last().trim(), "params" to urlDecode(Music.ALBUMS)), Clients.MUSIC))
            } catch (e: CancellationException) { throw e } catch (e: Throwable) { emptyList() }
            for (al in cards.filter { it.kind == "album" && albumMatches(it) }.take(3).map { async { Music.albumSongs(it) } })
                for (song in al.await()) { if (names(song).any { it in queryNames }) take(keep, qn, pickedNames, picked, song) }
            // The second top result is searched only when the first yielded no songs.
            if (picked.isNotEmpty()) break
        }
    }
    // This pass reuses `opened`, so it adds nothing unless an album already matched above.
    if (picked.isEmpty()) {
        // The query IS an artist the search entity-card found: take the first songs of each album.
        if (artists.any { Music.norm(it.title) == qn }) for (list in opened) for (song in list.take(4)) take(keep, qn, pickedNames, picked, song)
    }
    // When nothing is picked, the original order is kept as is.
    if (picked.isEmpty()) return videos
    // A result is covered when its title contains one of the picked names.
    val covered = { s: Song ->
        val t = Music.norm(s.title, true)
        pickedNames.any { it.length >= 3 && t.contains(it) }
    }
    // Picked songs first, then the uncovered results, then the KEEP results.
    return picked + videos.filter { !covered(it) && !Music.KEEP.containsMatchIn(it.title) } +
        videos.filter { Music.KEEP.containsMatchIn(it.title) }
}

// The normalized title and its parenthesised parts.
private fun names(s: Song): List<String> = listOf(Music.norm(s.title))
    .plus(Music.IN_PARENS.findAll(s.title).map { Music.norm(it.groupValues[1]) })
    .filter { it.length >= 2 }

/**
 * Add a song to the collection unless one of its names is already taken. A KEEP title is only
 * taken when the query itself matches KEEP, and a song whose names include its artist only when
 * they also include the query.
 */
private fun take(keep: Boolean, qn: String, pickedNames: MutableSet<String>, picked: MutableList<Song>, song: Song) {
    // Any name already taken blocks the song, so a title found in both passes or on two albums is
    // added once. A song with no name of 2+ characters is never added.
    val n = names(song); if (n.isEmpty() || n.any(pickedNames::contains)) return
    // A song whose names include its own artist is dropped unless the query is also among them.
    // For example, a title equal to the artist name is kept only when the query is that name.
    if ((keep || !Music.KEEP.containsMatchIn(song.title)) && (n.contains(qn) || !n.contains(Music.norm(song.artist)))) {
        pickedNames += n; picked += song
    }
}
