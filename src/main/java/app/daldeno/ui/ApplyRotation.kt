package app.daldeno.ui

internal suspend fun applyRotation(phone: Boolean, app: AppState, landscape: Boolean) {
    // Rotate-fullscreen (phone): landscape auto-opens the player, back to portrait
    // leaves it.
    if (!phone || !app.store.settings.value.rotateFull) return
    // Opens fullscreen only while a video is loaded on the Watch screen.
    if (landscape && !app.fullscreen && app.current is Screen.Watch && app.playback.video != null)
        app.full = true
    else if (!landscape && app.fullscreen)
        app.full = false
}
