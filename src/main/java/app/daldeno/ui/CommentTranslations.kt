/*
 * Tracks per-comment translations in Compose state maps, fetching each once through the platform
 * and then letting taps switch between original and translated text.
 */
package app.daldeno.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Comments translated in place, keyed by comment id. */
class CommentTranslations {
    private val texts = mutableStateMapOf<String, String>()
    private val shown = mutableStateMapOf<String, Boolean>()
    private val working = mutableStateMapOf<String, Boolean>()

    /**
     * Null means show the original: either no translation yet or it is toggled off.
     */
    fun shownText(id: String): String? = texts[id]?.takeIf { shown[id] == true }

    fun busy(id: String): Boolean = working[id] == true

    /** Translates on first tap, toggles original/translation after that. */
    suspend fun toggle(
        platform: Platform,
        id: String,
        text: String,
        target: String,
        say: (String) -> Unit,
    ) {
        // Ignores taps while this comment's request is in flight.
        if (busy(id)) return
        if (id in texts) {
            shown[id] = shown[id] != true
            return
        }
        working[id] = true
        val r = try {
            platform.translate(text, target)
        } finally {
            working.remove(id)
        }
        // Only a Text result is cached; other outcomes leave texts unset, so the next tap asks
        // again.
        when (r) {
            is Translated.Text -> {
                texts[id] = r.text
                shown[id] = true
            }
            Translated.SameLanguage ->
                say(tr("This comment is in your language already"))
            Translated.NeedsDownload ->
                say(tr("Add this language in System Settings → General → Language & Region → Translation Languages"))
            Translated.Failed ->
                say(tr("Couldn't translate this comment"))
        }
    }
}
