/*
 * Immutable record of a format label plus Int counts for subs, hist, playlists and videos.
 */
package app.daldeno.data

data class ImportResult(val format: String, val subs: Int, val hist: Int, val playlists: Int, val videos: Int)
