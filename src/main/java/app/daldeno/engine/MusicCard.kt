/*
 * A search or carousel card; kind is album, artist, playlist or other.
 */
package app.daldeno.engine

data class MusicCard(
    val id: String,
    val title: String,
    val subtitle: String,
    val art: String,
    val kind: String,
)
