package app.daldeno.ui

import app.daldeno.data.PlaylistData

// Orders playlist entries by last update, newest first.
class PlaylistUpdatedComparator<T> : Comparator<Map.Entry<T, PlaylistData>> {
    override fun compare(entry: Map.Entry<T, PlaylistData>, entry2: Map.Entry<T, PlaylistData>): Int {
        // Arguments are swapped to reverse natural order, putting newest first.
        return compareValues(entry2.value.updated, entry.value.updated)
    }
}
