// The stand-in video service's own small catalogue: channels, videos, shorts, two playlists, a music
// artist with an album, and the comments, captions, heatmaps and counts computed from them.
package stubs

import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.sin

/**
 * Fixed data: every list is built once, and counts, comments, replies, heatmaps and captions are
 * worked out from a video's own fields, so the same id always gives the same text and nothing
 * changes with real viewers or time, apart from dates counted back from today.
 */
class Ch(val id: String, val name: String, val handle: String, val subs: Long, val about: String)

class Vid(
    val id: String, val title: String, val ch: Ch, val len: Int, val views: Long, val days: Int,
    val topic: String, val desc: String = "", val short: Boolean = false, val says: List<String> = emptyList(),
) {
    val likes get() = views / 40
    val keywords get() = title.lowercase().split(Regex("\\W+")).filter { it.length > 3 }
}

class Pl(val id: String, val title: String, val ch: Ch, val items: List<Vid>)

class Album(val id: String, val title: String, val year: Int, val artist: Ch, val songs: List<Vid>)

class Comment(val id: String, val by: Ch, val text: String, val likes: Int, val replies: Int, val days: Int)

object Catalog {
    val lumen = Ch("UCLumenLabsScience00000a", "Lumen Labs", "@lumenlabs", 1_240_000, "Small experiments about light, space and everyday physics.")
    val kitchen = Ch("UCQuietKitchenCooking00b", "Quiet Kitchen", "@quietkitchen", 84_300, "Slow, calm home cooking.")
    val ridge = Ch("UCRidgeRunnerOutdoors00c", "Ridge Runner", "@ridgerunner", 310_000, "Trail running, hills and the odd speedrun.")
    val nova = Ch("UCNovaTideMusicArtist00d", "Nova Tide", "@novatide", 52_700, "Nova Tide writes quiet songs about the sea.")
    val viewer = Ch("UCAdaViewerCommenter000e", "Ada Moreno", "@adamoreno", 120, "")
    val channels = listOf(lumen, kitchen, ridge, nova, viewer)

    val videos = listOf(
        Vid("lumenPrism1", "How a Prism Splits Light", lumen, 253, 1_234_567, 3, "Learning",
            "We bend white light through a glass prism and watch it fan out.\n\n0:00 Intro\n1:05 Refraction\n2:40 Dispersion\n3:50 Wrap-up"),
        Vid("lumenOrbit2", "Why Orbits Are Ellipses", lumen, 723, 845_000, 14, "Learning",
            "Kepler's first law with a string, two pins and a pencil."),
        Vid("lumenNews03", "Science News This Week", lumen, 598, 23_456, 1, "News", "Three stories from the week in science."),
        Vid("kitchBread1", "No-Knead Bread in 5 Steps", kitchen, 501, 96_402, 31, "Fashion & beauty",
            "Flour, water, salt, yeast and time.\n\n0:00 What you need\n1:10 Mixing\n3:30 Resting\n5:45 Baking\n7:50 Tasting",
            says = listOf("Start with flour, water, salt and a pinch of yeast in a big bowl.", "Stir the flour and water until no dry flour is left.",
                "The dough looks shaggy and wet, and that is fine.", "Cover the bowl and let the dough rest overnight.",
                "By morning the dough has doubled and is full of bubbles.", "Fold the dough over itself a few times on a floured board.",
                "Heat the oven with a heavy pot inside for half an hour.", "Drop the dough into the hot pot and put the lid on.",
                "Bake with the lid on, then take it off so the crust browns.", "Let the bread cool before you cut it.",
                "Listen to the crust crackle as the bread cools.")),
        Vid("kitchSoup02", "A Quiet Winter Soup", kitchen, 405, 12_877, 5, "Live", "Leeks, potatoes and a slow afternoon."),
        Vid("ridgeTrail1", "Trail Running: First 10K", ridge, 930, 310_554, 400, "Sports", "Pacing, shoes and the hill at kilometre seven."),
        Vid("ridgeGame02", "Speedrun Practice Session", ridge, 1330, 45_120, 240, "Gaming", "Practising the hard jumps, slowly."),
        Vid("kitchShort1", "One-Minute Omelette", kitchen, 45, 2_300_000, 6, "Fashion & beauty", "#shorts", short = true),
        Vid("ridgeShort2", "Steepest Hill Sprint", ridge, 30, 780_000, 2, "Sports", "#shorts", short = true),
        Vid("novaHarbor1", "Harbor Lights", nova, 221, 402_118, 90, "Music", "From the album Harbor Lights."),
        Vid("novaTides02", "Low Tide", nova, 245, 188_904, 90, "Music", "From the album Harbor Lights."),
        Vid("novaDrift03", "Driftwood", nova, 192, 97_310, 90, "Music", "From the album Harbor Lights."),
        Vid("novaCoast04", "Coastline (Acoustic)", nova, 178, 61_005, 20, "Music", "An acoustic take, recorded at home."),
    )

    val playlists = listOf(
        Pl("PLlumenScienceBasics00000000000001", "Science Basics", lumen, videos.filter { it.ch == lumen }),
        Pl("PLquietKitchenWeekend0000000000002", "Weekend Cooking", kitchen, videos.filter { it.ch == kitchen }),
    )

    val album = Album("MPREb_NovaHarborLights01", "Harbor Lights", 2024, nova, videos.filter { it.ch == nova }.take(3))

    /** The app's topic channels (ui/TopicScreen.kt TOPICS), each listing the videos of its topic. */
    val topics = mapOf(
        "UC-9-kyTW8ZkZNDHQJ6FgpwQ" to "Music", "UC4R8DWoMoI7CAwX8_LjQHig" to "Live",
        "UCYfdidRxbB8Qhf0Nx7ioOYw" to "News", "UCEgdi0XIXXZ-qJOFPf4JSKw" to "Sports",
        "UCtFRv9O2AHqOZjjynzrv-xg" to "Learning", "UCOpNcN46UbXVtpKMrmU4Abg" to "Gaming",
        "UCrpQ4p1Ql_hG8rKXIKM1MOQ" to "Fashion & beauty",
    )

    fun video(id: String?) = videos.firstOrNull { it.id == id }
    fun channel(id: String?) = channels.firstOrNull { it.id == id }
    fun playlist(id: String?) = playlists.firstOrNull { it.id == id }

    /** Catalogue entries whose text holds every word of [q]. */
    fun <T> matching(all: List<T>, q: String, text: (T) -> String): List<T> {
        val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return all.filter { t -> text(t).lowercase().let { s -> words.all { it in s } } }
    }

    /**
     * Anything under a day old always reads "5 hours ago", whatever its true age.
     */
    fun ago(days: Int) = when {
        days < 1 -> "5 hours ago"
        days < 7 -> plural(days, "day") + " ago"
        days < 30 -> plural(days / 7, "week") + " ago"
        days < 365 -> plural(days / 30, "month") + " ago"
        else -> plural(days / 365, "year") + " ago"
    }

    fun plural(n: Int, w: String) = "$n $w" + if (n == 1) "" else "s"
    fun date(days: Int): LocalDate = LocalDate.now().minusDays(days.toLong())
    fun full(n: Long) = "%,d".format(n)
    fun short(n: Long) = when {
        n >= 1_000_000 -> "%.1fM".format(n / 1e6).replace(".0M", "M")
        n >= 1_000 -> "%.1fK".format(n / 1e3).replace(".0K", "K")
        else -> n.toString()
    }
    fun clock(s: Int) = if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)

    /** Comments on [v]: five to eight, by the other channels, about the video's title. */
    fun comments(v: Vid): List<Comment> {
        val others = channels.filter { it != v.ch }
        val lines = listOf("This is the clearest take on %s I've seen.", "Watched \"%s\" twice, still learning.",
            "More like %s please!", "The part near the end of %s was great.")
        return (0 until 5 + abs(v.id.hashCode()) % 4).map { i ->
            Comment("Ugx${v.id}$i", others[i % others.size], lines[i % lines.size].format(v.title),
                (v.likes / (i + 2) / 50).toInt(), i % 3, v.days - v.days * i / 10)
        }
    }

    /** Replies to the [i]th comment on [v], as many as it counts: the video's channel first, then the others, answering its author. */
    fun replies(v: Vid, i: Int): List<Comment> {
        val c = comments(v)[i]
        val by = listOf(v.ch) + channels.filter { it != v.ch && it != c.by }
        val lines = listOf("Thanks %s, glad it helped!", "Same here, %s.")
        return (0 until c.replies).map { k -> Comment("${c.id}.$k", by[k], lines[k % lines.size].format(c.by.handle), c.likes / (k + 2), 0, c.days - k) }
    }

    /** 100 heatmap intensities in 0..1 over [v]'s length; the peak sits at 60%. */
    fun heat(v: Vid) = (0 until 100).map { i -> (0.3 + 0.7 * sin(Math.PI * i / 100) * if (i == 60) 1.0 else 0.8).coerceIn(0.0, 1.0) }

    /** WebVTT captions for [id]: the title, then the description lines and what is said, four seconds each. */
    fun vtt(id: String?, lang: String?, tlang: String?): String? {
        val v = video(id) ?: return null
        val to = tlang?.ifBlank { null }
        val lines = listOf(v.title) + v.desc.lines().filter { it.isNotBlank() && !it.startsWith("#") && !it[0].isDigit() } + v.says
        return "WEBVTT\nKind: captions\nLanguage: ${to ?: lang ?: "en"}\n\n" + lines.mapIndexed { i, l ->
            "${stamp(i * 4)} --> ${stamp(i * 4 + 4)}\n${if (to != null && to != "en") "[$to] " else ""}$l\n"
        }.joinToString("\n")
    }

    private fun stamp(s: Int) = "%02d:%02d:%02d.000".format(s / 3600, s / 60 % 60, s % 60)
}
