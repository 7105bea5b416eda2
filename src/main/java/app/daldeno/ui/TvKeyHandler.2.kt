package app.daldeno.ui

import androidx.compose.ui.input.key.KeyEvent

// Hands each key event to tvKey; the result says whether it was consumed.
private class TvKeyHandler(private val app: AppState) : (KeyEvent) -> Boolean {
    /**
     * A true result means tvKey consumed the key event.
     */
    override fun invoke(e: KeyEvent): Boolean {
        return tvKey(app, e)
    }
}
