/*
 * Passes the given background colour to the platform's title bar.
 */
package app.daldeno.ui

import androidx.compose.ui.graphics.Color

private suspend fun applyTitleBar(app: AppState, bg: Color) {
    app.platform.titleBar(bg)
}
