/*
 * Shows one score entry under its display name, falling back to the raw key, with decrease and
 * remove actions for that key.
 */
package app.daldeno.ui

import androidx.compose.runtime.Composable

@Composable
fun ScoreItemContent(
    items: List<Map.Entry<String, Double>>,
    index: Int,
    appState: AppState,
    names: Map<String, String>,
) {
    val entry = items[index]
    val key = entry.key
    val score = entry.value
    val scoreName = names[key] ?: key
    Score(scoreName, score, { appState.decreaseScore(key) }, { appState.removeChannelScore(key) })
}
