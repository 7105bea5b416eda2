/*
 * Holds a channel's profile strings plus paged items, shelves and posts as one value.
 */
package app.daldeno.engine

/**
 * Fields after items are optional, defaulting to empty text, empty pages or lists, null, or false.
 */
data class ChannelPage(
    val id: String,
    val name: String,
    val avatar: String,
    val banner: String,
    val handle: String,
    val subsText: String,
    val videoCountText: String,
    val items: Page<Item>,
    val description: String = "",
    val aboutToken: String? = null,
    val tabs: List<ChannelTab> = emptyList(),
    val searchable: Boolean = false,
    val linkText: String = "",
    val linkMore: String = "",
    val featured: Video? = null,
    val featuredText: String = "",
    val shelves: Page<Shelf> = Page(emptyList()),
    val posts: Page<Post> = Page(emptyList()),
)
