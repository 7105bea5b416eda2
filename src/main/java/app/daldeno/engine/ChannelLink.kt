/*
 * Immutable record pairing a link's title and text with its URL and icon.
 */
package app.daldeno.engine

data class ChannelLink(val title: String, val text: String, val url: String, val icon: String)
