package app.daldeno.engine

/** Extras for the watch page: like/subscriber counts and relative publish date, the
 * related-videos rail, and the comments token. */
data class Details(
    /** Like count, e.g. "1.2M". */
    val likesText: String = "",
    /** Subscriber count for the channel, e.g. "5.4M". */
    val subsText: String = "",
    val avatar: String = "",
    /** Relative publish date, e.g. "1 week ago". */
    val publishedText: String = "",
    /** e.g. "1.6 billion views". */
    val viewsText: String = "",
    val related: List<Item> = emptyList(),
    val relatedNext: String? = null,
    val commentsToken: String? = null,
    /** Comment-sort choices the watch page offers. */
    val commentSorts: List<Pair<String, String?>> = emptyList(),
    /** Advertised comment count, e.g. "61.9K"; empty when unavailable. */
    val commentsCount: String = "",
    val chapters: List<Chapter> = emptyList(),
    val title: String = "",
    val author: String = "",
    val channelId: String = "",
    val heat: Heat = Heat(),
)
