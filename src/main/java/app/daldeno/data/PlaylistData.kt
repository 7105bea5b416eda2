/*
 * Serializable titled list of Meta items with an updated number; only title lacks a default, so it
 * must be supplied.
 */
package app.daldeno.data

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistData(val title: String, val items: List<Meta> = emptyList(), val updated: Long = 0)
