package app.daldeno.ui

import androidx.compose.runtime.MutableState

import app.daldeno.engine.Video

/** Reloads the subscriptions feed with the force flag set. */
suspend fun SubsScreenReload(
    app: AppState,
    loading: MutableState<Boolean>,
    items: MutableState<List<Video>>,
) = loadSubsScreen(app, loading, items, force = true)
