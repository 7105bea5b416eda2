package app.daldeno.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Item content that shows one learned score; the remove action is remembered per app and key. */
fun LearnedScoreItem(items: List<Map.Entry<String, Number>>, app: AppState): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val entry = items[index]
        val entryKey = entry.key
        val entryScore = entry.value.toDouble()
        Score(
            entryKey,
            entryScore,
            null,
            remember(app, entryKey) {
                {
                    // Remembered per app and entryKey, so the click action is rebuilt when either
                    // changes. Builds a map without entryKey; an absent key changes nothing.
                    app.scores = app.scores.minus(entryKey)
                    // Saves only after the removal, so the stored scores omit the key.
                    app.save()
                }
            }
        )
    }
