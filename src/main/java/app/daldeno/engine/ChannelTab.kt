/*
 * Describes one channel tab by its title, params string and kind.
 */
package app.daldeno.engine

data class ChannelTab(
    val title: String,
    val params: String,
    val kind: String,
)
