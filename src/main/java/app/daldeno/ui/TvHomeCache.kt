/*
 * Singleton holding two Compose-observed snapshot lists, one of videos and one of named video
 * shelves, plus a shared Long `at`.
 */
package app.daldeno.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.daldeno.engine.Video

object TvHomeCache {
    val rec: SnapshotStateList<Video> = mutableStateListOf()

    val topics: SnapshotStateList<Pair<String, List<Video>>> = mutableStateListOf()

    var at: Long = 0L
}
