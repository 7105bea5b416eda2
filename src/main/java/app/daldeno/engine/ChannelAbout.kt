/*
 * Immutable record bundling a channel's description, links, URL, country and ready-to-show stat
 * texts.
 */
package app.daldeno.engine

data class ChannelAbout(
    val description: String,
    val links: List<ChannelLink>,
    val url: String,
    val country: String,
    val joinedText: String,
    val viewsText: String,
    val subsText: String,
    val videoCountText: String,
)
