package app.daldeno.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.daldeno.engine.Item

// Home feed items kept across visits, with the time they were loaded.
object HomeCache {
    /**
     * Snapshot list, so composables reading it recompose on changes.
     */
    val items: SnapshotStateList<Item> = mutableStateListOf<Item>()
    var at: Long = 0L
}
