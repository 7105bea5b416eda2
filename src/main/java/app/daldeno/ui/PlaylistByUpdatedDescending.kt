/*
 * Sorts playlist map entries by their updated value, largest first, by passing the arguments to
 * compareValues in swapped order.
 */
package app.daldeno.ui

import app.daldeno.data.PlaylistData

import java.util.Comparator

import kotlin.comparisons.compareValues

class PlaylistByUpdatedDescending : Comparator<Map.Entry<String, PlaylistData>> {
    // Most recently updated playlists first
    override fun compare(a: Map.Entry<String, PlaylistData>, b: Map.Entry<String, PlaylistData>): Int =
        compareValues(b.value.updated, a.value.updated)
}
