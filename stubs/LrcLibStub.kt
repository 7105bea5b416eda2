// Stands in for LRCLIB (lrclib.net), the free lyrics database: GET /api/get?track_name=&artist_name=[&duration=]
// answers a catalogue music video's lyrics (LRC lines twenty seconds apart, made from its title and
// description), 404 for anything else, as LRCLIB does.
package stubs

object LrcLibStub {
    fun get(r: Req): Res {
        if (r.path != "/api/get") return notFound
        val v = Catalog.videos.firstOrNull {
            it.topic == "Music" && it.title.equals(r.q("track_name"), true) && it.ch.name.equals(r.q("artist_name"), true)
        } ?: return json(o("code" to 404, "name" to "TrackNotFound", "message" to "Failed to find specified track"), 404)
        val words = (v.title + ". " + v.desc).split(Regex("[.!?]\\s*")).filter { it.isNotBlank() }
        val lines = (0 until v.len / 20).map { i -> (i * 20 + 5) to "${words[i % words.size]} (${i + 1})" }
        return json(o("id" to v.id.hashCode(), "trackName" to v.title, "artistName" to v.ch.name, "duration" to v.len,
            "instrumental" to false, "plainLyrics" to lines.joinToString("\n") { it.second },
            "syncedLyrics" to lines.joinToString("\n") { (s, t) -> "[%02d:%02d.00] %s".format(s / 60, s % 60, t) }))
    }
}
