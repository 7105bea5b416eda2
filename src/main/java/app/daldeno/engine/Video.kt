package app.daldeno.engine

/**
 * A video from a listing. Carries its channel's avatar so a video card can show
 * the channel; [members] marks a single members-only video.
 */
data class Video(
    override val id: String,
    val title: String,
    val author: String = "",
    val channelId: String = "",
    val lengthSec: Int = 0,
    val viewsText: String = "",
    val views: Long = 0,
    val publishedText: String = "",
    val publishedAt: Long = 0,
    val live: Boolean = false,
    val short: Boolean = false,
    val avatar: String = "",
    /** Members-only video (channel exclusive). */
    val members: Boolean = false,
) : Item {
    val thumb get() = "https://i.ytimg.com/vi/$id/mqdefault.jpg"
    val thumbHigh get() = "https://i.ytimg.com/vi/$id/maxresdefault.jpg"
}
