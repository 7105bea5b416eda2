/*
 * Groups recent and liked songs, searches and opened cards into one serializable record.
 */
package app.daldeno.data

import kotlinx.serialization.Serializable

/**
 * Defaults let absent fields decode as empty lists.
 */
@Serializable
data class MusicData(
    val recent: List<SongMeta> = emptyList(),
    val searches: List<String> = emptyList(),
    val opened: List<CardMeta> = emptyList(),
    val liked: List<SongMeta> = emptyList(),
)
