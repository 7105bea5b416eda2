package app.daldeno.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.daldeno.data.Library
import app.daldeno.data.Settings
import app.daldeno.engine.Video

// Small helpers that read and write Compose state holders for the TV browse screens.

private fun readMoreTileFlag(state: State<Boolean>): Boolean = state.value
private val readSettingsState: (State<Settings>) -> Settings = { it.value }
private val readLibraryState: (State<Library>) -> Library = { it.value }
private val setStringState: (MutableState<String>, String) -> Unit = { s, v -> s.value = v }
/**
 * The holder keeps the list it is given; changes made to that list afterwards are not a new
 * assignment.
 */
private val setVideoListState: (MutableState<List<Video>>, List<Video>) -> Unit = { s, v -> s.value = v }
/**
 * Passing null clears the held video.
 */
private fun setVideoState(state: MutableState<Video?>, video: Video?) { state.value = video }
/**
 * Takes a non-null Video, so unlike setVideoState this can never clear the holder back to null.
 */
private fun setVideoStateAlt(state: MutableState<Video?>, video: Video) { state.value = video }

private fun readSearchPillFlag(state: State<Boolean>): Boolean = state.value
private val readSubsLibraryState: (State<Library>) -> Library = { it.value }
private val setSubsVideosState: (MutableState<List<Video>>, List<Video>) -> Unit = { s, v -> s.value = v }

private fun readBubbleFlag(state: State<Boolean>): Boolean = state.value
private fun readBubbleAlpha(state: State<Float>): Float = state.value
private val readLibraryScreenState: (State<Library>) -> Library = { it.value }
